// Stand-in of Minecraft's ByteTag.
package net.minecraft.nbt;

public final class ByteTag extends NumericTag {
    private ByteTag(byte v) { super(TAG_BYTE, v); }

    /**
     * Makes a new tag on every call; Minecraft caches all 256 values.
     */
    public static ByteTag valueOf(byte v) { return new ByteTag(v); }
}
