// Stand-in for Minecraft's LevelChunkSection (WelveZo test host): the blocks of a 16x16x16 section, one state per block, no palette.
package net.minecraft.world.level.chunk;

import java.util.Arrays;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunkSection {
    /** Index (y << 8) | (z << 4) | x, local coordinates 0..15. */
    private final BlockState[] estados = new BlockState[4096];
    private int noAire;

    public LevelChunkSection() {
        Arrays.fill(estados, Blocks.AIR.defaultBlockState());
    }

    public BlockState getBlockState(int x, int y, int z) {
        return estados[y << 8 | z << 4 | x];
    }

    /** Returns the state that was there. */
    public BlockState setBlockState(int x, int y, int z, BlockState estado) {
        int i = y << 8 | z << 4 | x;
        BlockState viejo = estados[i];
        estados[i] = estado;
        noAire += (estado.isAir() ? 0 : 1) - (viejo.isAir() ? 0 : 1);
        return viejo;
    }

    public boolean hasOnlyAir() {
        return noAire == 0;
    }
}
