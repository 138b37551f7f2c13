// Stand-in for net.minecraft.client.model.EntityModel (WelveZo test host): a model posed from an entity's state each frame.
package net.minecraft.client.model;

import java.util.function.Function;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

public abstract class EntityModel<T extends Entity> extends Model {
    protected EntityModel() {
        this(RenderType::entityCutoutNoCull);
    }

    protected EntityModel(Function<ResourceLocation, RenderType> renderType) {
        super(renderType);
    }

    /**
     * Poses the parts: limbSwing/limbSwingAmount are the walk position and speed, ageInTicks the entity's age
     * plus partial tick, netHeadYaw the head's yaw relative to the body and headPitch its pitch, in degrees.
     */
    public abstract void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks,
            float netHeadYaw, float headPitch);
}
