// Stand-in of Minecraft's IntTag.
package net.minecraft.nbt;

public final class IntTag extends NumericTag {
    private IntTag(int v) { super(TAG_INT, v); }

    /**
     * New each call; Minecraft caches -128 to 1024.
     */
    public static IntTag valueOf(int v) { return new IntTag(v); }
}
