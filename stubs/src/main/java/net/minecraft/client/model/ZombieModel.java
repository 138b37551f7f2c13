// Stand-in for net.minecraft.client.model.ZombieModel (WelveZo test host): a humanoid walking with its arms held forward.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.monster.Zombie;

public class ZombieModel<T extends Zombie> extends HumanoidModel<T> {
    public ZombieModel(ModelPart root) {
        super(root);
    }

    /** The arms point forward and sway a little with age. */
    @Override
    public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw,
            float headPitch) {
        super.setupAnim(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
        float vaiven = (float) Math.sin(ageInTicks * 0.07f) * 0.05f;
        rightArm.xRot = -(float) Math.PI / 2f + vaiven;
        leftArm.xRot = -(float) Math.PI / 2f - vaiven;
        rightArm.zRot = vaiven;
        leftArm.zRot = -vaiven;
    }
}
