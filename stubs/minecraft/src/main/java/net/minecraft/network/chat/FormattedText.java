// Stand-in of Minecraft's FormattedText: text that can be measured and wrapped.
package net.minecraft.network.chat;

public interface FormattedText {
    String getString();

    static FormattedText of(String s) {
        return () -> s;
    }
}
