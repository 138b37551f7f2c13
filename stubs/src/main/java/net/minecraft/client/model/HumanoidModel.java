// Stand-in for net.minecraft.client.model.HumanoidModel (WelveZo test host): head (with hat), body, arms and legs that swing while walking, on a 64x64 skin.
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.LivingEntity;

public class HumanoidModel<T extends LivingEntity> extends EntityModel<T> {
    protected static final float GRADO = (float) Math.PI / 180f;

    public final ModelPart head;
    public final ModelPart hat;
    public final ModelPart body;
    public final ModelPart rightArm;
    public final ModelPart leftArm;
    public final ModelPart rightLeg;
    public final ModelPart leftLeg;

    /** root holds head (with child hat), body, right_arm, left_arm, right_leg and left_leg. */
    public HumanoidModel(ModelPart root) {
        head = root.getChild("head");
        hat = head.getChild("hat");
        body = root.getChild("body");
        rightArm = root.getChild("right_arm");
        leftArm = root.getChild("left_arm");
        rightLeg = root.getChild("right_leg");
        leftLeg = root.getChild("left_leg");
    }

    /** The parts laid out on the standard 64x64 skin. */
    public static ModelPart createBodyLayer() {
        float w = 64, h = 64;
        return ModelPart.pieza(0f, 0f, 0f)
                .hijo("head", ModelPart.pieza(0f, 0f, 0f,
                        new ModelPart.Cube(0, 0, -4f, -8f, -4f, 8f, 8f, 8f, 0f, false, w, h))
                        .hijo("hat", ModelPart.pieza(0f, 0f, 0f,
                                new ModelPart.Cube(32, 0, -4f, -8f, -4f, 8f, 8f, 8f, 0.5f, false, w, h))))
                .hijo("body", ModelPart.pieza(0f, 0f, 0f,
                        new ModelPart.Cube(16, 16, -4f, 0f, -2f, 8f, 12f, 4f, 0f, false, w, h)))
                .hijo("right_arm", ModelPart.pieza(-5f, 2f, 0f,
                        new ModelPart.Cube(40, 16, -3f, -2f, -2f, 4f, 12f, 4f, 0f, false, w, h)))
                .hijo("left_arm", ModelPart.pieza(5f, 2f, 0f,
                        new ModelPart.Cube(32, 48, -1f, -2f, -2f, 4f, 12f, 4f, 0f, false, w, h)))
                .hijo("right_leg", ModelPart.pieza(-1.9f, 12f, 0f,
                        new ModelPart.Cube(0, 16, -2f, 0f, -2f, 4f, 12f, 4f, 0f, false, w, h)))
                .hijo("left_leg", ModelPart.pieza(1.9f, 12f, 0f,
                        new ModelPart.Cube(16, 48, -2f, 0f, -2f, 4f, 12f, 4f, 0f, false, w, h)));
    }

    /** Arms swing opposite to the leg on their side. */
    @Override
    public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw,
            float headPitch) {
        head.xRot = headPitch * GRADO;
        head.yRot = netHeadYaw * GRADO;
        // Vanilla's walk uses limbSwing times 0.6662 with a leg swing of 1.4, and further poses
        // the arms for idle bobbing, attacks, held items and crouching, none of which happens
        // here.
        float paso = (float) Math.cos(limbSwing * 0.65f) * limbSwingAmount;
        rightLeg.xRot = paso * 1.3f;
        leftLeg.xRot = -paso * 1.3f;
        rightArm.xRot = -paso;
        leftArm.xRot = paso;
        rightArm.zRot = 0f;
        leftArm.zRot = 0f;
    }

    @Override
    public void renderToBuffer(PoseStack pose, VertexConsumer buffer, int light, int overlay, int color) {
        // Parts are drawn at one size for every entity, while vanilla shrinks and shifts them for
        // young ones.
        for (ModelPart p : List.of(head, body, rightArm, leftArm, rightLeg, leftLeg))
            p.render(pose, buffer, light, overlay, color);
    }
}
