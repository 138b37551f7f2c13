// Stand-in for net.minecraft.client.renderer.entity.EntityRenderDispatcher (WelveZo test host): the renderer of each entity type, and drawing an entity at a camera-relative spot.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

public class EntityRenderDispatcher {
    private final Map<EntityType<?>, EntityRenderer<?>> renderers = new HashMap<>();

    public EntityRenderDispatcher() {
        renderers.put(EntityType.COW, new CowRenderer());
        renderers.put(EntityType.SHEEP, new SheepRenderer());
        renderers.put(EntityType.ZOMBIE, new ZombieRenderer());
        renderers.put(EntityType.PLAYER, new PlayerRenderer());
        renderers.put(EntityType.MINECART, new MinecartRenderer<>());
        renderers.put(EntityType.ITEM, new CuboRenderer<>(TextureAtlas.LOCATION_BLOCKS, false, 4f, 4f, 4f, 256f, 256f));
        renderers.put(EntityType.EXPERIENCE_ORB, new CuboRenderer<>(
                ResourceLocation.withDefaultNamespace("textures/entity/experience_orb.png"), true, 4f, 4f, 4f, 16f, 16f));
        renderers.put(EntityType.ARROW, new CuboRenderer<>(
                ResourceLocation.withDefaultNamespace("textures/entity/projectiles/arrow.png"), false, 1f, 1f, 8f, 32f, 32f));
    }

    /** The renderer registered for the entity's type, or null. */
    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<T> getRenderer(T entity) {
        return (EntityRenderer<T>) renderers.get(entity.getType());
    }

    /** Light for the entity as its renderer sees it (full bright when it has no renderer). */
    public <E extends Entity> int getPackedLightCoords(E entity, float partial) {
        EntityRenderer<E> r = getRenderer(entity);
        return r == null ? LightTexture.FULL_BRIGHT : r.getPackedLightCoords(entity, partial);
    }

    /** Pushes, moves to (x, y, z) (camera-relative), lets the type's renderer draw, pops. */
    public <E extends Entity> void render(E entity, double x, double y, double z, float yaw, float partial,
            PoseStack pose, MultiBufferSource buffers, int light) {
        EntityRenderer<E> r = getRenderer(entity);
        if (r == null) return;
        pose.pushPose();
        pose.translate(x, y, z);
        r.render(entity, yaw, partial, pose, buffers, light);
        pose.popPose();
    }
}
