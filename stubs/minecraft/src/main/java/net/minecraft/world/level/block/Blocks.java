// Stand-in of Minecraft's Blocks: the blocks the mod names.
package net.minecraft.world.level.block;

public final class Blocks {
    public static final Block AIR = new Block("minecraft:air", false);
    public static final Block GOLD_BLOCK = new Block("minecraft:gold_block", true);
    public static final Block EMERALD_BLOCK = new Block("minecraft:emerald_block", true);
    public static final Block LAPIS_BLOCK = new Block("minecraft:lapis_block", true);
    public static final Block DIAMOND_BLOCK = new Block("minecraft:diamond_block", true);

    private Blocks() {}
}
