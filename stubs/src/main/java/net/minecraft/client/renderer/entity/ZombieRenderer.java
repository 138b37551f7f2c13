// Stand-in for net.minecraft.client.renderer.entity.ZombieRenderer (WelveZo test host): the zombie model with the zombie texture.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.ZombieModel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.monster.Zombie;

/**
 * No armour or held-item layers, unlike the game's ZombieRenderer.
 */
public class ZombieRenderer extends LivingEntityRenderer<Zombie, ZombieModel<Zombie>> {
    private static final ResourceLocation ZOMBIE_LOCATION =
            ResourceLocation.withDefaultNamespace("textures/entity/zombie/zombie.png");

    public ZombieRenderer() {
        super(new ZombieModel<>(HumanoidModel.createBodyLayer()));
    }

    @Override
    public ResourceLocation getTextureLocation(Zombie entity) {
        return ZOMBIE_LOCATION;
    }
}
