// Stand-in for Minecraft's BlockEntityRenderDispatcher (WelveZo test host): finds the renderer of a block entity (the stand-in's blocks have none).
package net.minecraft.client.renderer.blockentity;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.level.block.entity.BlockEntity;

public class BlockEntityRenderDispatcher {
    private final Map<Class<?>, BlockEntityRenderer<?>> renderers = new HashMap<>();

    /** The renderer for the block entity's kind, or null when it has none. */
    @SuppressWarnings("unchecked")
    public <E extends BlockEntity> BlockEntityRenderer<E> getRenderer(E blockEntity) {
        return (BlockEntityRenderer<E>) renderers.get(blockEntity.getClass());
    }
}
