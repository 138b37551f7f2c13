// Stand-in for Minecraft's BlockEntity (WelveZo test host): the extra data of a block (none of the stand-in's blocks has one).
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public abstract class BlockEntity {
    private final BlockPos pos;
    private final BlockState estado;

    protected BlockEntity(BlockPos pos, BlockState estado) {
        this.pos = pos.immutable();
        this.estado = estado;
    }

    public BlockPos getBlockPos() {
        return pos;
    }

    public BlockState getBlockState() {
        return estado;
    }
}
