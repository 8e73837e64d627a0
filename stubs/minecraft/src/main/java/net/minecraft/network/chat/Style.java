// Stand-in of Minecraft's Style: only the colour is kept.
package net.minecraft.network.chat;

public record Style(TextColor color) {
    public static final Style EMPTY = new Style(null);

    public Style withColor(TextColor c) {
        return new Style(c);
    }

    public Style withColor(int rgb) {
        return new Style(TextColor.fromRgb(rgb));
    }

    public TextColor getColor() {
        return color;
    }

    /** This style over another: set fields win. */
    public Style applyTo(Style under) {
        return color != null ? this : under;
    }
}
