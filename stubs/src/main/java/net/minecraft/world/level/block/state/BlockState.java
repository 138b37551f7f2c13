// Stand-in for Minecraft's BlockState (WelveZo test host): a block in the world (the stand-in's blocks have one state each).
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;

/**
 * Wraps one Block as its only state, so every query reads that block's fixed fields, unlike
 * Minecraft, where a block has many states.
 */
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

    public boolean isAir() {
        return block == Blocks.AIR;
    }

    public boolean canOcclude() {
        return block.opaco();
    }

    public FluidState getFluidState() {
        return block.fluido();
    }

    public MapColor getMapColor(BlockAndTintGetter level, BlockPos pos) {
        return block.defaultMapColor();
    }

    @Override
    public String toString() {
        return block.toString();
    }
}
