// Stand-in for net.minecraft.client.renderer.entity.MinecartRenderer (WelveZo test host): the minecart model turned to the cart's yaw.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.MinecartModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

import org.joml.Quaternionf;

/**
 * Turns the cart by yaw only; the game's renderer also tilts it on slopes and rocks it when hurt.
 */
public class MinecartRenderer<T extends Entity> extends EntityRenderer<T> {
    private static final ResourceLocation MINECART_LOCATION =
            ResourceLocation.withDefaultNamespace("textures/entity/minecart.png");

    protected final MinecartModel<T> model = new MinecartModel<>(MinecartModel.createBodyLayer());

    @Override
    public void render(T entity, float yaw, float partial, PoseStack pose, MultiBufferSource buffers, int light) {
        pose.pushPose();
        pose.translate(0f, 0.375f, 0f);
        pose.mulPose(new Quaternionf().rotationY((float) Math.toRadians(180f - yaw)));
        pose.scale(-1f, -1f, 1f);
        model.setupAnim(entity, 0f, 0f, entity.tickCount + partial, 0f, 0f);
        model.renderToBuffer(pose, buffers.getBuffer(model.renderType(getTextureLocation(entity))), light,
                OverlayTexture.NO_OVERLAY);
        pose.popPose();
    }

    @Override
    public ResourceLocation getTextureLocation(T entity) {
        return MINECART_LOCATION;
    }
}
