// Stand-in of Minecraft's FormattedCharSequence: a line of text ready to draw.
package net.minecraft.util;

public interface FormattedCharSequence {
    String text();

    static FormattedCharSequence forward(String s) {
        return () -> s;
    }
}
