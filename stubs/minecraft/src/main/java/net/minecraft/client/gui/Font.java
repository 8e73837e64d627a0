// Stand-in of Minecraft's Font: fixed metrics (6 px per character, 9 px lines), no glyphs.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;

import org.joml.Matrix4f;

public class Font {
    public static final int CHAR_WIDTH = 6;

    public int width(String s) {
        return s == null ? 0 : s.codePointCount(0, s.length()) * CHAR_WIDTH;
    }

    public int width(FormattedText t) {
        return width(t.getString());
    }

    public int width(FormattedCharSequence s) {
        return width(s.text());
    }

    /** The longest start of {@code s} no wider than {@code maxWidth}. */
    public String plainSubstrByWidth(String s, int maxWidth) {
        int n = Math.max(0, maxWidth / CHAR_WIDTH);
        if (s.codePointCount(0, s.length()) <= n) return s;
        return s.substring(0, s.offsetByCodePoints(0, n));
    }

    /** Word-wraps at spaces; a word longer than a line is cut. */
    public List<FormattedCharSequence> split(FormattedText text, int maxWidth) {
        List<FormattedCharSequence> out = new ArrayList<>();
        for (String para : text.getString().split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : para.split(" ")) {
                String tryLine = line.length() == 0 ? word : line + " " + word;
                if (width(tryLine) <= maxWidth || line.length() == 0 && width(word) <= maxWidth) {
                    line.setLength(0);
                    line.append(tryLine);
                    continue;
                }
                if (line.length() > 0) out.add(FormattedCharSequence.forward(line.toString()));
                line.setLength(0);
                while (width(word) > maxWidth && maxWidth >= CHAR_WIDTH) {
                    String head = plainSubstrByWidth(word, maxWidth);
                    out.add(FormattedCharSequence.forward(head));
                    word = word.substring(head.length());
                }
                line.append(word);
            }
            out.add(FormattedCharSequence.forward(line.toString()));
        }
        return out;
    }

    public int drawInBatch(Component text, float x, float y, int argb, boolean shadow, Matrix4f pose,
                           MultiBufferSource buffers, DisplayMode mode, int background, int light) {
        return (int) x + width(text);
    }

    public enum DisplayMode { NORMAL, SEE_THROUGH, POLYGON_OFFSET }
}
