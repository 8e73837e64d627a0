// Stand-in of Minecraft's Block.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;

public class Block {
    private final String id;
    private final boolean solid;
    private final BlockState state;

    public Block(String id, boolean solid) {
        this.id = id;
        this.solid = solid;
        // A single state; Minecraft makes one per property combination.
        this.state = new BlockState(this);
    }

    public BlockState defaultBlockState() {
        return state;
    }

    public boolean isSolid() {
        return solid;
    }

    @Override
    public String toString() {
        return "Block{" + id + "}";
    }
}
