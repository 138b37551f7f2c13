// Stand-in for net.minecraft.client.model.PlayerModel (WelveZo test host): the humanoid model for players.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.LivingEntity;

public class PlayerModel<T extends LivingEntity> extends HumanoidModel<T> {
    public PlayerModel(ModelPart root) {
        super(root);
    }
}
