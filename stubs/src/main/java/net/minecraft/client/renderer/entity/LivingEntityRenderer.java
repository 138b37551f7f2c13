// Stand-in for net.minecraft.client.renderer.entity.LivingEntityRenderer (WelveZo test host): turns, flips and poses a living entity's model, then draws it.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Quaternionf;

public abstract class LivingEntityRenderer<T extends LivingEntity, M extends EntityModel<T>> extends EntityRenderer<T> {
    protected final M model;

    protected LivingEntityRenderer(M model) {
        this.model = model;
    }

    public M getModel() {
        return model;
    }

    /**
     * Scales by the entity's scale, turns by 180 - body yaw, flips Y and X (model space has Y down), drops the
     * model so its feet (24 px) touch the ground, poses it from the walk animation and head angles at this
     * partial tick, and draws it in its texture's cutout pass.
     */
    @Override
    public void render(T entity, float yaw, float partial, PoseStack pose, MultiBufferSource buffers, int light) {
        pose.pushPose();
        float cuerpo = rotLerp(partial, entity.yBodyRotO, entity.yBodyRot);
        float cabeza = rotLerp(partial, entity.yHeadRotO, entity.yHeadRot);
        float inclinacion = entity.xRotO + partial * (entity.getXRot() - entity.xRotO);
        float escala = entity.getScale();
        pose.scale(escala, escala, escala);
        pose.mulPose(new Quaternionf().rotationY((float) Math.toRadians(180f - cuerpo)));
        pose.scale(-1f, -1f, 1f);
        pose.translate(0f, -1.501f, 0f);
        float velocidad = Math.min(1f, entity.walkAnimation.speed(partial));
        float posicion = entity.walkAnimation.position(partial);
        model.setupAnim(entity, posicion, velocidad, entity.tickCount + partial, cabeza - cuerpo, inclinacion);
        model.renderToBuffer(pose, buffers.getBuffer(model.renderType(getTextureLocation(entity))), light,
                OverlayTexture.NO_OVERLAY);
        pose.popPose();
    }
}
