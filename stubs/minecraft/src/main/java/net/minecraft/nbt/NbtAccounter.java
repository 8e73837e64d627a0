// Stand-in of Minecraft's NbtAccounter: a byte quota and depth limit for reading NBT.
package net.minecraft.nbt;

public final class NbtAccounter {
    private static final int MAX_DEPTH = 512;
    private final long quota;
    private long usage;
    private int depth;

    private NbtAccounter(long quota) { this.quota = quota; }

    /**
     * The only factory here; Minecraft also offers create(quota) for bounded reads.
     */
    public static NbtAccounter unlimitedHeap() { return new NbtAccounter(Long.MAX_VALUE); }

    public void accountBytes(long bytes) {
        usage += bytes;
        if (usage > quota) throw new NbtException("Tried to read NBT tag that was too big; tried to allocate: " + usage + " bytes where max allowed: " + quota);
    }

    void pushDepth() {
        if (++depth > MAX_DEPTH) throw new NbtException("Tried to read NBT tag with too high complexity, depth > " + MAX_DEPTH);
    }

    void popDepth() { depth--; }
}
