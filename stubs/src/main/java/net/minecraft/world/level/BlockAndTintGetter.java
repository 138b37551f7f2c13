// Stand-in for Minecraft's BlockAndTintGetter (WelveZo test host): what block drawing reads from a world (blocks and light).
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

public interface BlockAndTintGetter {
    BlockState getBlockState(BlockPos pos);

    default FluidState getFluidState(BlockPos pos) {
        return getBlockState(pos).getFluidState();
    }

    /** Light at the position, 0..15 (the stand-in has sky light only). */
    int getBrightness(BlockPos pos);

    /** Light of one layer, 0..15: the stand-in has no light from blocks. */
    default int getBrightness(LightLayer layer, BlockPos pos) {
        return layer == LightLayer.SKY ? getBrightness(pos) : 0;
    }
}
