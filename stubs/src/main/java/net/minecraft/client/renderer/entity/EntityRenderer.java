// Stand-in for net.minecraft.client.renderer.entity.EntityRenderer (WelveZo test host): draws one kind of entity into a buffer source.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

public abstract class EntityRenderer<T extends Entity> {
    protected EntityRenderer() {
    }

    /** Draws the entity at the pose's origin; yaw in degrees, partial is the tick fraction. */
    public void render(T entity, float yaw, float partial, PoseStack pose, MultiBufferSource buffers, int light) {
    }

    public abstract ResourceLocation getTextureLocation(T entity);

    /** The light at the entity's block, as both block and sky light. */
    public final int getPackedLightCoords(T entity, float partial) {
        int luz = entity.level().getBrightness(entity.blockPosition());
        return LightTexture.pack(luz, luz);
    }

    /** From a to b by partial, the short way round, in degrees. */
    protected static float rotLerp(float partial, float a, float b) {
        float d = (b - a) % 360f;
        if (d >= 180f) d -= 360f;
        if (d < -180f) d += 360f;
        return a + partial * d;
    }
}
