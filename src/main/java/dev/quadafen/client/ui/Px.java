/*
 * Static helpers that draw text with the client's font: trimming it to a width with an ellipsis,
 * centering it, or word-wrapping it. They also map a Visibility to an icon region name and pick an
 * animation frame from the clock. Each text helper both measures and draws through font(), so the
 * measured widths match what is drawn.
 */
package dev.quadafen.client.ui;

import dev.quadafen.common.Visibility;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * Text and timing helpers for QuadaFen's pixel-art screens.
 */
public final class Px {
    private Px() {}

    /** The vanilla font. */
    public static Font font() {
        return Minecraft.getInstance().font;
    }

    /**
     * The switch expression has no default branch, so each Visibility constant needs a case here;
     * the results are atlas region names.
     */
    public static String visIcon(Visibility v) {
        return switch (v) {
            case GROUP -> "icon_people";
            case FRIENDS -> "icon_friends";
            case PRIVATE -> "icon_private";
        };
    }

    /** Trims text with an ellipsis when it does not fit. */
    public static String fit(String s, int maxWidth) {
        Font f = font();
        if (f.width(s) <= maxWidth) return s;
        // The cut leaves room for the ellipsis's own width, clamped at zero, so a very small
        // maxWidth returns just the ellipsis, which can still be wider than maxWidth.
        String cut = f.plainSubstrByWidth(s, Math.max(0, maxWidth - f.width("…")));
        return cut + "…";
    }

    public static void text(GuiGraphics g, String s, int x, int y, int color, int maxWidth) {
        g.drawString(font(), fit(s, maxWidth), x, y, color, false);
    }

    public static void text(GuiGraphics g, Component c, int x, int y, int color, int maxWidth) {
        // Only the component's plain string is drawn, so its own styling gives way to color.
        text(g, c.getString(), x, y, color, maxWidth);
    }

    public static void centered(GuiGraphics g, Component c, int cx, int y, int color) {
        FormattedCharSequence s = c.getVisualOrderText();
        // Half the width is rounded down, so for an odd width the extra pixel falls to the right
        // of cx.
        g.drawString(font(), s, cx - font().width(s) / 2, y, color, false);
    }

    public static void centered(GuiGraphics g, String s, int cx, int y, int color) {
        g.drawString(font(), s, cx - font().width(s) / 2, y, color, false);
    }

    /** Word-wraps a text block centered at {@code cx}, at most {@code lines}
     * lines. */
    public static void wrapped(GuiGraphics g, Component c, int cx, int y, int width, int lines, int color) {
        // Lines past the limit are dropped with no ellipsis; each kept line is centered on its
        // own, 10 pixels below the one before.
        List<FormattedCharSequence> parts = font().split(c, width);
        for (int i = 0; i < Math.min(lines, parts.size()); i++) {
            FormattedCharSequence s = parts.get(i);
            g.drawString(font(), s, cx - font().width(s) / 2, y + i * 10, color, false);
        }
    }

    /** Animation cycle: returns 0..frameCount-1, {@code msPerFrame} per frame. */
    public static int frame(int frameCount, int msPerFrame) {
        // Wall-clock based, so all callers with the same arguments stay in step; for example,
        // frame(4, 250) cycles 0 to 3 once a second. A zero for either argument throws
        // ArithmeticException.
        return (int) ((System.currentTimeMillis() / msPerFrame) % frameCount);
    }
}
