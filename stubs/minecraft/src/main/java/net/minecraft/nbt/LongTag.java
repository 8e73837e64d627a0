// Stand-in of Minecraft's LongTag.
package net.minecraft.nbt;

public final class LongTag extends NumericTag {
    private LongTag(long v) { super(TAG_LONG, v); }

    /**
     * New each call; Minecraft caches -128 to 1024.
     */
    public static LongTag valueOf(long v) { return new LongTag(v); }
}
