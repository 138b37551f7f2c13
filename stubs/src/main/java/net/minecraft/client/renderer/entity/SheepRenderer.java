// Stand-in for net.minecraft.client.renderer.entity.SheepRenderer (WelveZo test host): the sheep model with the sheep texture.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.SheepModel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.animal.Sheep;

/**
 * Adds no wool layer, unlike the game's SheepRenderer.
 */
public class SheepRenderer extends LivingEntityRenderer<Sheep, SheepModel<Sheep>> {
    private static final ResourceLocation SHEEP_LOCATION =
            ResourceLocation.withDefaultNamespace("textures/entity/sheep/sheep.png");

    public SheepRenderer() {
        super(new SheepModel<>(SheepModel.createBodyLayer()));
    }

    @Override
    public ResourceLocation getTextureLocation(Sheep entity) {
        return SHEEP_LOCATION;
    }
}
