// Stand-in of Minecraft's BlockState: a block (no properties here).
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;

public class BlockState {
    private final Block block;

    public BlockState(Block block) {
        this.block = block;
    }

    public Block getBlock() {
        return block;
    }

    public boolean is(Block b) {
        return block == b;
    }

    /**
     * Level and pos ignored here; Minecraft's checks the block's shape.
     */
    public boolean isSolidRender(BlockGetter level, BlockPos pos) {
        return block.isSolid();
    }
}
