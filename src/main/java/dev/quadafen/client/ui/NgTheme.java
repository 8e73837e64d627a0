package dev.quadafen.client.ui;

import net.minecraft.client.gui.GuiGraphics;

/**
 * Palette and scene primitives for QuadaFen's pixel-art UI.
 * Controls and icons come from texture regions; these constants color text
 * and procedural scene details.
 */
public final class NgTheme {
    // Palette (ARGB).
    public static final int BG            = 0xFFEAF3FC;
    // Clouds only animate in the menu; in-world only the scrim shows.
    public static final int SKY           = 0xFFD3E7FA;
    public static final int PANEL         = 0xFFFFFFFF;
    public static final int PANEL2        = 0xFFF4F9FE;
    public static final int SOFT          = 0xFFDBE9FB;
    public static final int LINE          = 0xFFCADCEE;   // hairline
    public static final int EDGE          = 0xFF9DB8D6;   // outline
    public static final int INK           = 0xFF13233A;   // navy text
    public static final int MUTED         = 0xFF56697F;
    public static final int DISABLED      = 0xFF62768C;
    public static final int ON_ACCENT     = 0xFFFFFFFF;
    public static final int ACCENT_TEXT   = 0xFF1C5CCB;
    public static final int GREEN_TEXT    = 0xFF2B7449;
    public static final int RED_TEXT      = 0xFFA8322E;
    public static final int WARN_TEXT     = 0xFF9A5212;
    public static final int FIELD         = 0xFF0B1626;
    public static final int FIELD_TEXT    = 0xFFD4E5F7;
    public static final int FIELD_KEY     = 0xFFA6CAFF;
    public static final int ACCENT       = 0xFF2266D8;
    public static final int ACCENT_HOVER = 0xFF2A6AE0;
    public static final int MOSS         = 0xFF3E9A62;
    public static final int WARN         = 0xFFB4641C;
    public static final int RED          = 0xFFD9534F;
    public static final int GOLD         = 0xFFE7B63A;
    /**
     * Alpha 0x99 keeps the world partly visible behind panels.
     */
    public static final int SCRIM        = 0x99132B45;   // panel scrims over worlds
    public static final int SHADOW       = 0x1613233A;   // drop shadows
    public static final int NAMETAG_BG   = 0x40000000;   // world nametag scrim

    private NgTheme() {}

    /**
     * Background: flat fill + sky band + drifting clouds in the menu; a flat
     * dimmer over live worlds so panels stay legible.
     */
    public static void background(GuiGraphics g, int width, int height, boolean overWorld) {
        // Over a live world only the scrim is drawn: no sky band and no clouds.
        if (overWorld) {
            g.fill(0, 0, width, height, SCRIM);
            return;
        }
        g.fill(0, 0, width, height, BG);
        // The sky band is 70px tall, or the whole height on shorter windows.
        g.fill(0, 0, width, Math.min(height, 70), SKY);
        long t = System.currentTimeMillis();
        // Each cloud uses its own speed and offset so the three never move in step.
        cloud(g, drift(width, t, 160, 20), 18, 3, 0);
        cloud(g, drift(width, t, 220, 200), 52, 2, 1);
        cloud(g, drift(width, t, 190, 90), height - 40, 2, 2);
    }

    /** Clouds drift left to right, wrapping past the edge. */
    private static int drift(int width, long t, int msPerPixel, int offset) {
        // Wraps over width+110 and starts at -105, so a cloud enters fully hidden on the left and
        // leaves fully past the right. At scale 3 a 33-unit cloud is 99px. With width 400, x
        // cycles from -105 to 404.
        return (int) ((t / msPerPixel + offset) % (width + 110)) - 105;
    }

    /** One chunky pixel cloud (white tufts) of scaled px blocks. */
    private static void cloud(GuiGraphics g, int x, int y, int s, int kind) {
        // Each block is {x, y, w, h} in cloud units and is multiplied by the scale s.
        int[][] r = switch (kind) {
            case 0 ->
                new int[][] { {6, 0, 10, 3}, {18, 2, 8, 3}, {2, 3, 28, 5}, {0, 6, 33, 5} };
            case 1 ->
                new int[][] { {10, 0, 12, 3}, {4, 3, 24, 4}, {0, 6, 33, 5} };
            default ->
                new int[][] { {6, 1, 9, 3}, {2, 4, 26, 4}, {0, 7, 31, 4} };
        };
        for (int[] b : r)
            g.fill(x + b[0] * s, y + b[1] * s, x + (b[0] + b[2]) * s, y + (b[1] + b[3]) * s, 0xFFFFFFFF);
    }

    /** Rounded-corner chip: a 1px hairline border around a panel fill. */
    public static void chip(GuiGraphics g, int x, int y, int w, int h) {
        // Two crossing LINE rectangles leave the four corner pixels empty. The PANEL fills are
        // inset one pixel, leaving a 1px border with cut corners. This needs w and h of at least
        // 4.
        g.fill(x + 1, y, x + w - 1, y + h, LINE);
        g.fill(x, y + 1, x + w, y + h - 1, LINE);
        g.fill(x + 2, y + 1, x + w - 2, y + h - 1, PANEL);
        g.fill(x + 1, y + 2, x + w - 1, y + h - 2, PANEL);
    }

    /** Stepped drop shadow. */
    public static void shadow(GuiGraphics g, int x, int y, int w, int h) {
        // Four translucent layers offset 1 to 4px right and down. Overlaps stack, so the shadow is
        // darkest close to the panel.
        for (int i = 4; i >= 1; i--)
            g.fill(x + i, y + i, x + w + i, y + h + i, SHADOW);
    }

}
