// Stand-in of NeoForge's ScreenEvent: screen opening and (re)initialisation.
package net.neoforged.neoforge.client.event;

import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public abstract class ScreenEvent extends Event {
    private final Screen screen;

    protected ScreenEvent(Screen screen) {
        this.screen = screen;
    }

    public Screen getScreen() {
        return screen;
    }

    /** Posted by Minecraft.setScreen before a screen is shown; the new screen may be swapped. */
    public static class Opening extends ScreenEvent implements ICancellableEvent {
        private Screen newScreen;

        public Opening(Screen current, Screen newScreen) {
            // Here getScreen() gives the current screen, while in NeoForge it gives the screen
            // being opened.
            super(current);
            this.newScreen = newScreen;
        }

        public Screen getCurrentScreen() {
            return getScreen();
        }

        public Screen getNewScreen() {
            return newScreen;
        }

        public void setNewScreen(Screen s) {
            newScreen = s;
        }
    }

    /** Around a screen's init: listeners added here become clickable and drawn. */
    public abstract static class Init extends ScreenEvent {
        private final List<GuiEventListener> listeners;
        private final Consumer<GuiEventListener> add;
        private final Consumer<GuiEventListener> remove;

        protected Init(Screen screen, List<GuiEventListener> listeners, Consumer<GuiEventListener> add,
                       Consumer<GuiEventListener> remove) {
            super(screen);
            this.listeners = Collections.unmodifiableList(listeners);
            this.add = add;
            this.remove = remove;
        }

        public List<GuiEventListener> getListenersList() {
            return listeners;
        }

        public void addListener(GuiEventListener l) {
            add.accept(l);
        }

        public void removeListener(GuiEventListener l) {
            remove.accept(l);
        }

        public static class Pre extends Init implements ICancellableEvent {
            public Pre(Screen s, List<GuiEventListener> l, Consumer<GuiEventListener> a, Consumer<GuiEventListener> r) {
                super(s, l, a, r);
            }
        }

        public static class Post extends Init {
            public Post(Screen s, List<GuiEventListener> l, Consumer<GuiEventListener> a, Consumer<GuiEventListener> r) {
                super(s, l, a, r);
            }
        }
    }
}
