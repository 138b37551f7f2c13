// Stand-in for Minecraft's EmptyLevelChunk (WelveZo test host): what the client's level gives for a chunk it has not
// loaded: only air, and it takes no blocks.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;

public class EmptyLevelChunk extends LevelChunk {
    public EmptyLevelChunk(ChunkPos pos) {
        super(pos);
    }

    @Override
    public boolean isEmpty() {
        return true;
    }

    @Override
    public BlockState setBlockState(int x, int y, int z, BlockState estado) {
        return null;
    }
}
