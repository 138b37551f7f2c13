// Stand-in for Minecraft's LevelAccessor (WelveZo test host): a world as seen by events and world-changing code.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public interface LevelAccessor extends BlockAndTintGetter, LevelHeightAccessor {
    boolean setBlock(BlockPos pos, BlockState state, int flags);

    long getGameTime();

    boolean isClientSide();
}
