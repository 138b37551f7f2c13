// Stand-in for Minecraft's ItemBlockRenderTypes (WelveZo test host): which chunk pass draws a block or a fluid.
package net.minecraft.client.renderer;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

public class ItemBlockRenderTypes {
    /** Glass is cut out (its tile has see-through texels); every other block is solid. */
    public static RenderType getChunkRenderType(BlockState state) {
        return state.is(Blocks.GLASS) ? RenderType.cutout() : RenderType.solid();
    }

    /** Water is translucent. */
    public static RenderType getRenderLayer(FluidState fluid) {
        return RenderType.translucent();
    }
}
