// Stand-in of Minecraft's FloatTag.
package net.minecraft.nbt;

public final class FloatTag extends NumericTag {
    private FloatTag(float v) { super(TAG_FLOAT, v); }

    /**
     * No shared zero tag, unlike Minecraft.
     */
    public static FloatTag valueOf(float v) { return new FloatTag(v); }
}
