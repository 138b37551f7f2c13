// Stand-in for Minecraft's BlockDestructionProgress (WelveZo test host): how far a breaker has cracked a block (stage 0..9).
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;

public class BlockDestructionProgress implements Comparable<BlockDestructionProgress> {
    private final int id;
    private final BlockPos pos;
    private int progress;

    public BlockDestructionProgress(int id, BlockPos pos) {
        this.id = id;
        this.pos = pos;
    }

    public BlockPos getPos() {
        return pos;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    /** By stage, then by breaker id, so a sorted set's last() is the furthest crack. */
    @Override
    public int compareTo(BlockDestructionProgress o) {
        return progress != o.progress ? Integer.compare(progress, o.progress) : Integer.compare(id, o.id);
    }
}
