// Stand-in of Minecraft's KeyboardHandler: key events routed as vanilla does, and the clipboard.
package net.minecraft.client;

import org.lwjgl.glfw.GLFW;

import net.minecraft.client.gui.screens.PauseScreen;

public class KeyboardHandler {
    private final Minecraft mc;
    private String clipboard = "";

    KeyboardHandler(Minecraft mc) {
        this.mc = mc;
    }

    /**
     * A key went down or up. With a screen open the screen gets it; otherwise the key mappings
     * bound to it do, and Escape in a world opens the pause menu.
     */
    public void keyPress(long window, int key, int scancode, int action, int mods) {
        if (action == GLFW.GLFW_RELEASE) {
            KeyMapping.set(key, false);
            if (mc.screen != null) mc.screen.keyReleased(key, scancode, mods);
            return;
        }
        if (mc.screen != null) {
            mc.screen.keyPressed(key, scancode, mods);
            return;
        }
        if (key == GLFW.GLFW_KEY_ESCAPE) {
            if (mc.level != null) mc.setScreen(new PauseScreen(true));
            return;
        }
        KeyMapping.set(key, true);
        KeyMapping.click(key);
    }

    public void charTyped(long window, int codePoint, int mods) {
        if (mc.screen == null) return;
        for (char c : Character.toChars(codePoint)) mc.screen.charTyped(c, mods);
    }

    public void setClipboard(String s) {
        clipboard = s == null ? "" : s;
    }

    public String getClipboard() {
        return clipboard;
    }
}
