// Stand-in of Minecraft's Screen: widgets, focus, vanilla input routing, and the init events.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.lwjgl.glfw.GLFW;

public abstract class Screen implements Renderable, GuiEventListener {
    protected final Component title;
    protected Minecraft minecraft;
    protected Font font;
    public int width;
    public int height;
    private final List<GuiEventListener> children = new ArrayList<>();
    private final List<Renderable> renderables = new ArrayList<>();
    private GuiEventListener focused;
    private boolean dragging;

    protected Screen(Component title) {
        this.title = title;
    }

    public Component getTitle() {
        return title;
    }

    /** Shows the screen at this size: widgets are built afresh, between Init.Pre and Init.Post. */
    public final void init(Minecraft mc, int width, int height) {
        this.minecraft = mc;
        this.font = mc.font;
        this.width = width;
        this.height = height;
        clearWidgets();
        setFocused(null);
        if (NeoForge.EVENT_BUS.post(new ScreenEvent.Init.Pre(this, children, this::addEventWidget, this::removeWidget)).isCanceled())
            return;
        init();
        NeoForge.EVENT_BUS.post(new ScreenEvent.Init.Post(this, children, this::addEventWidget, this::removeWidget));
    }

    protected void init() {}

    public void added() {}

    public void removed() {}

    public void tick() {}

    public void onClose() {
        minecraft.setScreen(null);
    }

    public boolean shouldCloseOnEsc() {
        return true;
    }

    public boolean isPauseScreen() {
        return true;
    }

    private void addEventWidget(GuiEventListener l) {
        if (l instanceof Renderable r) renderables.add(r);
        children.add(l);
    }

    protected <T extends GuiEventListener & Renderable & NarratableEntry> T addRenderableWidget(T w) {
        renderables.add(w);
        children.add(w);
        return w;
    }

    protected void removeWidget(GuiEventListener l) {
        if (l instanceof Renderable r) renderables.remove(r);
        children.remove(l);
    }

    protected void clearWidgets() {
        renderables.clear();
        children.clear();
    }

    public List<? extends GuiEventListener> children() {
        return Collections.unmodifiableList(children);
    }

    public GuiEventListener getFocused() {
        return focused;
    }

    public void setFocused(GuiEventListener l) {
        if (focused == l) return;
        if (focused != null) focused.setFocused(false);
        focused = l;
        if (l != null) l.setFocused(true);
    }

    protected void setInitialFocus(GuiEventListener l) {
        setFocused(l);
    }

    @Override
    public void setFocused(boolean f) {}

    @Override
    public boolean isFocused() {
        return true;
    }

    public void setDragging(boolean d) {
        dragging = d;
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partial) {
        renderBackground(g, mouseX, mouseY, partial);
        for (Renderable r : new ArrayList<>(renderables)) r.render(g, mouseX, mouseY, partial);
    }

    /**
     * Draws nothing, unlike Minecraft, which dims the game behind the screen or paints the menu
     * background.
     */
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partial) {}

    /** The first child that takes the click gets the focus; no other child sees it. */
    @Override
    public boolean mouseClicked(double x, double y, int button) {
        for (int i = 0; i < children.size(); i++) {
            GuiEventListener c = children.get(i);
            if (c.mouseClicked(x, y, button)) {
                setFocused(c);
                if (button == 0) setDragging(true);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean mouseReleased(double x, double y, int button) {
        if (button == 0 && dragging) setDragging(false);
        return focused != null && focused.mouseReleased(x, y, button);
    }

    @Override
    public boolean mouseDragged(double x, double y, int button, double dx, double dy) {
        return focused != null && dragging && button == 0 && focused.mouseDragged(x, y, button, dx, dy);
    }

    /** The wheel goes to the first child under the pointer. */
    @Override
    public boolean mouseScrolled(double x, double y, double scrollX, double scrollY) {
        for (GuiEventListener c : children)
            if (c.isMouseOver(x, y)) return c.mouseScrolled(x, y, scrollX, scrollY);
        return false;
    }

    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        if (key == GLFW.GLFW_KEY_ESCAPE && shouldCloseOnEsc()) {
            onClose();
            return true;
        }
        if (focused != null && focused.keyPressed(key, scan, mods)) return true;
        // Only Tab moves the focus here; Minecraft also moves it with the arrow keys.
        if (key == GLFW.GLFW_KEY_TAB) {
            focusNext((mods & GLFW.GLFW_MOD_SHIFT) != 0 ? -1 : 1);
            return true;
        }
        return false;
    }

    /** Tab moves the focus to the next active widget, wrapping around. */
    private void focusNext(int dir) {
        List<GuiEventListener> ok = new ArrayList<>();
        for (GuiEventListener c : children) if (c instanceof AbstractWidget w && w.isActive()) ok.add(c);
        if (ok.isEmpty()) return;
        int at = ok.indexOf(focused);
        setFocused(ok.get(Math.floorMod(at < 0 && dir < 0 ? 0 : at + dir, ok.size())));
    }

    @Override
    public boolean keyReleased(int key, int scan, int mods) {
        return focused != null && focused.keyReleased(key, scan, mods);
    }

    @Override
    public boolean charTyped(char c, int mods) {
        return focused != null && focused.charTyped(c, mods);
    }
}
