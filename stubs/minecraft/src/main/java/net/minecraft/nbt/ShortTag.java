// Stand-in of Minecraft's ShortTag.
package net.minecraft.nbt;

public final class ShortTag extends NumericTag {
    private ShortTag(short v) { super(TAG_SHORT, v); }

    /**
     * Always builds a new tag, whereas Minecraft's ShortTag.valueOf hands out cached instances for
     * small values.
     */
    public static ShortTag valueOf(short v) { return new ShortTag(v); }
}
