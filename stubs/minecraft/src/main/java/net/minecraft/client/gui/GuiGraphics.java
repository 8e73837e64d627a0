// Stand-in of Minecraft's GuiGraphics: nothing is painted; drawn text is recorded with its place.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;

import org.joml.Vector3f;

public class GuiGraphics {
    /** One piece of text as drawn: position on the GUI and the string. */
    public record Text(int x, int y, String text) {}

    /** A texture region drawn: where on the GUI, and which pixels of the texture. */
    public record Sprite(int x, int y, int w, int h, ResourceLocation texture, float u, float v, int uw, int vh) {}

    /** A filled rectangle as drawn. */
    public record Fill(int x1, int y1, int x2, int y2, int argb) {}

    private final int width;
    private final int height;
    private final PoseStack pose = new PoseStack();
    private final List<Text> texts = new ArrayList<>();
    private final List<Sprite> sprites = new ArrayList<>();
    private final List<Fill> fills = new ArrayList<>();
    private Component tooltip;
    private int tooltipX, tooltipY;

    public GuiGraphics(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int guiWidth() {
        return width;
    }

    public int guiHeight() {
        return height;
    }

    public PoseStack pose() {
        return pose;
    }

    public List<Text> texts() {
        return texts;
    }

    public List<Sprite> sprites() {
        return sprites;
    }

    public List<Fill> fills() {
        return fills;
    }

    private Vector3f at(int x, int y) {
        return new Vector3f(x, y, 0).mulPosition(pose.last().pose());
    }

    public int drawString(Font font, String s, int x, int y, int argb, boolean shadow) {
        // Null text returns x here, where Minecraft returns 0.
        if (s == null) return x;
        Vector3f at = at(x, y);
        if (!s.isEmpty()) texts.add(new Text(Math.round(at.x), Math.round(at.y), s));
        return x + font.width(s);
    }

    public int drawString(Font font, Component c, int x, int y, int argb, boolean shadow) {
        return drawString(font, c.getString(), x, y, argb, shadow);
    }

    public int drawString(Font font, FormattedCharSequence s, int x, int y, int argb, boolean shadow) {
        return drawString(font, s.text(), x, y, argb, shadow);
    }

    public void drawCenteredString(Font font, Component c, int cx, int y, int argb) {
        String s = c.getString();
        drawString(font, s, cx - font.width(s) / 2, y, argb, true);
    }

    public void fill(int x1, int y1, int x2, int y2, int argb) {
        Vector3f a = at(x1, y1), b = at(x2, y2);
        // Corners are recorded as given, while Minecraft swaps them so the first is the smaller
        // before painting.
        fills.add(new Fill(Math.round(a.x), Math.round(a.y), Math.round(b.x), Math.round(b.y), argb));
    }

    public void blit(ResourceLocation tex, int x, int y, int w, int h, float u, float v, int uw, int vh,
                     int texW, int texH) {
        Vector3f a = at(x, y);
        // The texture size is ignored and only the corner goes through the pose, so a scaled pose
        // leaves the recorded size unchanged.
        sprites.add(new Sprite(Math.round(a.x), Math.round(a.y), w, h, tex, u, v, uw, vh));
    }

    /** Remembers a tooltip to draw over everything once the screen has rendered. */
    public void setTooltipForNextPass(Component text, int x, int y) {
        tooltip = text;
        tooltipX = x;
        tooltipY = y;
    }

    public void renderDeferredTooltip(Font font) {
        if (tooltip == null) return;
        int y = tooltipY - 12;
        for (FormattedCharSequence line : font.split(tooltip, 200)) {
            drawString(font, line, tooltipX + 12, y, 0xFFFFFFFF, true);
            y += 10;
        }
        tooltip = null;
    }
}
