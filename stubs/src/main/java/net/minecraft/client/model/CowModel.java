// Stand-in for net.minecraft.client.model.CowModel (WelveZo test host): a horned quadruped on a 64x32 texture.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.Entity;

public class CowModel<T extends Entity> extends QuadrupedModel<T> {
    public CowModel(ModelPart root) {
        super(root);
    }

    public static ModelPart createBodyLayer() {
        float w = 64, h = 32;
        // The body here is a single cube, while vanilla's cow body also carries an udder cube.
        ModelPart body = ModelPart.pieza(0f, 5f, 2f,
                new ModelPart.Cube(22, 5, -5.5f, -10f, -6.5f, 11f, 18f, 9f, 0f, false, w, h));
        body.xRot = (float) Math.PI / 2f;
        return ModelPart.pieza(0f, 0f, 0f)
                .hijo("head", ModelPart.pieza(0f, 4f, -8f,
                        new ModelPart.Cube(0, 0, -3.5f, -4f, -6f, 7f, 7f, 6f, 0f, false, w, h),
                        new ModelPart.Cube(26, 0, -4.5f, -5f, -4f, 1f, 3f, 1f, 0f, false, w, h),
                        new ModelPart.Cube(26, 0, 3.5f, -5f, -4f, 1f, 3f, 1f, 0f, true, w, h)))
                .hijo("body", body)
                .hijo("right_hind_leg", pata(-3.5f, 12f, 7f, false, w, h))
                .hijo("left_hind_leg", pata(3.5f, 12f, 7f, true, w, h))
                .hijo("right_front_leg", pata(-3.5f, 12f, -5f, false, w, h))
                .hijo("left_front_leg", pata(3.5f, 12f, -5f, true, w, h));
    }
}
