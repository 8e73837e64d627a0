// Stand-in of Minecraft's Font: fixed per-character advances like the default bitmap font (most 6 px), no glyphs.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;

import org.joml.Matrix4f;

public class Font {
    private static final String W2 = "i!.,:;|'", W3 = "l`", W4 = "It[] ", W5 = "fk<>(){}\"*", W7 = "@~";

    /** Advance of one character in GUI pixels (glyph plus its 1 px gap). */
    public static int advance(int cp) {
        if (cp > 0xFFFF) return 9;
        char c = (char) cp;
        if (W2.indexOf(c) >= 0) return 2;
        if (W3.indexOf(c) >= 0) return 3;
        if (W4.indexOf(c) >= 0) return 4;
        if (W5.indexOf(c) >= 0) return 5;
        if (W7.indexOf(c) >= 0) return 7;
        return c < 0x3000 ? 6 : 9;
    }

    public int width(String s) {
        return s == null ? 0 : s.codePoints().map(Font::advance).sum();
    }

    public int width(FormattedText t) {
        return width(t.getString());
    }

    public int width(FormattedCharSequence s) {
        return width(s.text());
    }

    /** The longest start of {@code s} no wider than {@code maxWidth}. */
    public String plainSubstrByWidth(String s, int maxWidth) {
        int w = 0, i = 0;
        while (i < s.length()) {
            int cp = s.codePointAt(i);
            if ((w += advance(cp)) > maxWidth) break;
            i += Character.charCount(cp);
        }
        return s.substring(0, i);
    }

    /** Word-wraps at spaces; a word longer than a line is cut. */
    public List<FormattedCharSequence> split(FormattedText text, int maxWidth) {
        List<FormattedCharSequence> out = new ArrayList<>();
        for (String para : text.getString().split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : para.split(" ")) {
                String tryLine = line.length() == 0 ? word : line + " " + word;
                if (width(tryLine) <= maxWidth) {
                    line.setLength(0);
                    line.append(tryLine);
                    continue;
                }
                if (line.length() > 0) out.add(FormattedCharSequence.forward(line.toString()));
                line.setLength(0);
                while (width(word) > maxWidth) {
                    String head = plainSubstrByWidth(word, maxWidth);
                    if (head.isEmpty()) head = word.substring(0, word.offsetByCodePoints(0, 1));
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
        // Nothing is drawn in this stub, unlike Minecraft, which adds the glyphs to the buffers;
        // only the end x is returned.
        return (int) x + width(text);
    }

    public enum DisplayMode { NORMAL, SEE_THROUGH, POLYGON_OFFSET }
}
