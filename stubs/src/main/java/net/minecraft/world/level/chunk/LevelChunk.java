// Stand-in for Minecraft's LevelChunk (WelveZo test host): a 16-wide column of sections from Y=-64 to 319, with its ground heights.
package net.minecraft.world.level.chunk;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunk {
    public static final int MIN_Y = -64;
    public static final int SECCIONES = 24;

    private final ChunkPos pos;
    private final LevelChunkSection[] secciones = new LevelChunkSection[SECCIONES];
    /** Per column (z << 4 | x): the first Y above the highest non-air block, MIN_Y if the column is empty. */
    private final int[] alturas = new int[256];
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();

    public LevelChunk(ChunkPos pos) {
        this.pos = pos;
        for (int i = 0; i < SECCIONES; i++) {
            secciones[i] = new LevelChunkSection();
        }
        java.util.Arrays.fill(alturas, MIN_Y);
    }

    /** True for the placeholder of a chunk the client has not loaded ({@link EmptyLevelChunk}). */
    public boolean isEmpty() {
        return false;
    }

    public ChunkPos getPos() {
        return pos;
    }

    /** Bottom-up: index 0 is the section at Y -64..-49, 23 the one at 304..319. */
    public LevelChunkSection[] getSections() {
        return secciones;
    }

    public Map<BlockPos, BlockEntity> getBlockEntities() {
        return blockEntities;
    }

    public BlockState getBlockState(BlockPos p) {
        return getBlockState(p.getX() & 15, p.getY(), p.getZ() & 15);
    }

    /** Local x and z (0..15), world y; air outside the build height. */
    public BlockState getBlockState(int x, int y, int z) {
        if (y < MIN_Y || y >= MIN_Y + SECCIONES * 16) {
            return Blocks.AIR.defaultBlockState();
        }
        return secciones[(y - MIN_Y) >> 4].getBlockState(x, y & 15, z);
    }

    /** Sets the block at local x and z, world y. Returns the old state, or null when nothing changed. */
    public BlockState setBlockState(int x, int y, int z, BlockState estado) {
        if (y < MIN_Y || y >= MIN_Y + SECCIONES * 16) {
            return null;
        }
        BlockState viejo = secciones[(y - MIN_Y) >> 4].setBlockState(x, y & 15, z, estado);
        if (viejo == estado) {
            return null;
        }
        int c = z << 4 | x;
        if (!estado.isAir() && y + 1 > alturas[c]) {
            alturas[c] = y + 1;
        } else if (estado.isAir() && y + 1 == alturas[c]) {
            int h = y;
            while (h > MIN_Y && getBlockState(x, h - 1, z).isAir()) {
                h--;
            }
            alturas[c] = h;
        }
        return viejo;
    }

    /** The first Y above the highest non-air block of the column (local x and z). */
    public int alturaSuelo(int x, int z) {
        return alturas[z << 4 | x];
    }
}
