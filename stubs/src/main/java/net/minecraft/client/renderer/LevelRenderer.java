// Stand-in for net.minecraft.client.renderer.LevelRenderer (WelveZo test host): render tick counter and the block-breaking progress shown as cracks.
package net.minecraft.client.renderer;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.SortedSet;
import java.util.TreeSet;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.BlockDestructionProgress;

public class LevelRenderer {
    private int ticks;
    /** Breaker id -> its current progress. */
    private final Int2ObjectMap<BlockDestructionProgress> destroyingBlocks = new Int2ObjectOpenHashMap<>();
    /** Block position (asLong) -> the progresses on that block, sorted. */
    private final Long2ObjectMap<SortedSet<BlockDestructionProgress>> destructionProgress = new Long2ObjectOpenHashMap<>();

    /** One client tick. */
    public void tick() {
        ticks++;
    }

    public int getTicks() {
        return ticks;
    }

    /** Progress 0..9 sets the breaker's crack stage on the block; any other value removes it. */
    public void destroyBlockProgress(int breakerId, BlockPos pos, int progress) {
        BlockDestructionProgress previo = destroyingBlocks.remove(breakerId);
        if (previo != null) quitar(previo);
        if (progress < 0 || progress > 9) return;
        BlockDestructionProgress p = previo != null && previo.getPos().equals(pos)
                ? previo : new BlockDestructionProgress(breakerId, pos);
        p.setProgress(progress);
        destroyingBlocks.put(breakerId, p);
        destructionProgress.computeIfAbsent(pos.asLong(), k -> new TreeSet<>()).add(p);
    }

    private void quitar(BlockDestructionProgress p) {
        long clave = p.getPos().asLong();
        SortedSet<BlockDestructionProgress> set = destructionProgress.get(clave);
        if (set != null) {
            set.remove(p);
            if (set.isEmpty()) destructionProgress.remove(clave);
        }
    }
}
