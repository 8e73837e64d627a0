// Stand-in of Minecraft's MouseHandler: the pointer in window pixels, buttons and wheel routed to the screen.
package net.minecraft.client;

import org.lwjgl.glfw.GLFW;

public class MouseHandler {
    private final Minecraft mc;
    private double xpos;
    private double ypos;
    private int held = -1;

    MouseHandler(Minecraft mc) {
        this.mc = mc;
    }

    private double scale() {
        return mc.getWindow().getGuiScale();
    }

    public double guiX() {
        return xpos / scale();
    }

    public double guiY() {
        return ypos / scale();
    }

    /** Moves the pointer to a GUI position. */
    public void moveTo(double guiX, double guiY) {
        onMove(mc.getWindow().getWindow(), guiX * scale(), guiY * scale());
    }

    private void onMove(long window, double x, double y) {
        double dx = (x - xpos) / scale(), dy = (y - ypos) / scale();
        xpos = x;
        ypos = y;
        if (mc.screen == null) return;
        mc.screen.mouseMoved(guiX(), guiY());
        if (held >= 0) mc.screen.mouseDragged(guiX(), guiY(), held, dx, dy);
    }

    /**
     * The window handle and modifiers are ignored in this stub, unlike Minecraft, which handles
     * events only for its own window.
     */
    public void onPress(long window, int button, int action, int mods) {
        if (action == GLFW.GLFW_PRESS) {
            held = button;
            if (mc.screen != null) mc.screen.mouseClicked(guiX(), guiY(), button);
        } else {
            held = -1;
            if (mc.screen != null) mc.screen.mouseReleased(guiX(), guiY(), button);
        }
    }

    public void onScroll(long window, double dx, double dy) {
        if (mc.screen != null) mc.screen.mouseScrolled(guiX(), guiY(), dx, dy);
    }
}
