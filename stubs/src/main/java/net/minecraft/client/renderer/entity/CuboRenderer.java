// Stand-in for the renderers of items, experience orbs and arrows (WelveZo test host): draws the entity as one textured cube.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;
import java.util.Map;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

import org.joml.Quaternionf;

public class CuboRenderer<T extends Entity> extends EntityRenderer<T> {
    private final ResourceLocation textura;
    private final RenderType pase;
    private final ModelPart cubo;

    /** A w x h x d pixel box standing on the entity's feet, with uv (0, 0) on a texW x texH texture. */
    public CuboRenderer(ResourceLocation textura, boolean translucido, float w, float h, float d, float texW,
            float texH) {
        this.textura = textura;
        this.pase = translucido ? RenderType.entityTranslucent(textura) : RenderType.entityCutoutNoCull(textura);
        this.cubo = new ModelPart(List.of(new ModelPart.Cube(0, 0, -w / 2f, -h, -d / 2f, w, h, d, 0f, false, texW, texH)),
                Map.of());
    }

    @Override
    public void render(T entity, float yaw, float partial, PoseStack pose, MultiBufferSource buffers, int light) {
        pose.pushPose();
        pose.mulPose(new Quaternionf().rotationY((float) Math.toRadians(-yaw)));
        pose.scale(1f, -1f, 1f);
        cubo.render(pose, buffers.getBuffer(pase), light, OverlayTexture.NO_OVERLAY);
        pose.popPose();
    }

    @Override
    public ResourceLocation getTextureLocation(T entity) {
        return textura;
    }
}
