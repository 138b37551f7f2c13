// Stand-in for net.minecraft.client.renderer.entity.CowRenderer (WelveZo test host): the cow model with the cow texture.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.CowModel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.animal.Cow;

public class CowRenderer extends LivingEntityRenderer<Cow, CowModel<Cow>> {
    private static final ResourceLocation COW_LOCATION = ResourceLocation.withDefaultNamespace("textures/entity/cow/cow.png");

    public CowRenderer() {
        super(new CowModel<>(CowModel.createBodyLayer()));
    }

    @Override
    public ResourceLocation getTextureLocation(Cow entity) {
        return COW_LOCATION;
    }
}
