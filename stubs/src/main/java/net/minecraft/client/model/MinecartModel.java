// Stand-in for net.minecraft.client.model.MinecartModel (WelveZo test host): an open box of five plates under one root.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.Entity;

public class MinecartModel<T extends Entity> extends HierarchicalModel<T> {
    private final ModelPart root;

    public MinecartModel(ModelPart root) {
        this.root = root;
    }

    public static ModelPart createBodyLayer() {
        float w = 64, h = 32;
        ModelPart bottom = ModelPart.pieza(0f, 4f, 0f,
                new ModelPart.Cube(0, 10, -10f, -8f, -1f, 20f, 16f, 2f, 0f, false, w, h));
        bottom.xRot = (float) Math.PI / 2f;
        return ModelPart.pieza(0f, 0f, 0f)
                .hijo("bottom", bottom)
                .hijo("front", lado(-9f, 0f, (float) Math.PI * 1.5f, 16f))
                .hijo("back", lado(9f, 0f, (float) Math.PI / 2f, 16f))
                .hijo("left", lado(0f, -7f, (float) Math.PI, 20f))
                .hijo("right", lado(0f, 7f, 0f, 20f));
    }

    /** An upright side plate of the given length, turned by yRot about its pivot (x, 4, z). */
    private static ModelPart lado(float x, float z, float yRot, float largo) {
        ModelPart p = ModelPart.pieza(x, 4f, z,
                new ModelPart.Cube(0, 0, -largo / 2f, -9f, -1f, largo, 8f, 2f, 0f, false, 64, 32));
        p.yRot = yRot;
        return p;
    }

    @Override
    public ModelPart root() {
        return root;
    }

    @Override
    public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw,
            float headPitch) {
    }
}
