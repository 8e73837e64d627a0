// Stand-in of Minecraft's DoubleTag.
package net.minecraft.nbt;

public final class DoubleTag extends NumericTag {
    private DoubleTag(double v) { super(TAG_DOUBLE, v); }

    /**
     * No shared zero tag, unlike Minecraft.
     */
    public static DoubleTag valueOf(double v) { return new DoubleTag(v); }
}
