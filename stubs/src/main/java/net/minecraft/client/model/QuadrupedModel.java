// Stand-in for net.minecraft.client.model.QuadrupedModel (WelveZo test host): head, body and four legs that swing while walking.
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.Entity;

public class QuadrupedModel<T extends Entity> extends EntityModel<T> {
    protected static final float GRADO = (float) Math.PI / 180f;

    protected final ModelPart head;
    protected final ModelPart body;
    protected final ModelPart rightHindLeg;
    protected final ModelPart leftHindLeg;
    protected final ModelPart rightFrontLeg;
    protected final ModelPart leftFrontLeg;

    /** root holds head, body, right_hind_leg, left_hind_leg, right_front_leg and left_front_leg. */
    protected QuadrupedModel(ModelPart root) {
        head = root.getChild("head");
        body = root.getChild("body");
        rightHindLeg = root.getChild("right_hind_leg");
        leftHindLeg = root.getChild("left_hind_leg");
        rightFrontLeg = root.getChild("right_front_leg");
        leftFrontLeg = root.getChild("left_front_leg");
    }

    /** A leg of the given height with its pivot (top) at (x, 24 - height, z), on a texture of texW x texH. */
    protected static ModelPart pata(float x, float alto, float z, boolean espejo, float texW, float texH) {
        return ModelPart.pieza(x, 24f - alto, z,
                new ModelPart.Cube(0, 16, -2f, 0f, -2f, 4f, alto, 4f, 0f, espejo, texW, texH));
    }

    /** Diagonal legs swing together, opposite to the other pair. */
    @Override
    public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw,
            float headPitch) {
        head.xRot = headPitch * GRADO;
        head.yRot = netHeadYaw * GRADO;
        float paso = (float) Math.cos(limbSwing * 0.65f) * 1.3f * limbSwingAmount;
        rightHindLeg.xRot = paso;
        leftFrontLeg.xRot = paso;
        leftHindLeg.xRot = -paso;
        rightFrontLeg.xRot = -paso;
    }

    @Override
    public void renderToBuffer(PoseStack pose, VertexConsumer buffer, int light, int overlay, int color) {
        for (ModelPart p : List.of(head, body, rightHindLeg, leftHindLeg, rightFrontLeg, leftFrontLeg))
            p.render(pose, buffer, light, overlay, color);
    }
}
