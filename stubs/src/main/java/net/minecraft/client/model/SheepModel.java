// Stand-in for net.minecraft.client.model.SheepModel (WelveZo test host): a slimmer quadruped with a long head on a 64x32 texture.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.Entity;

public class SheepModel<T extends Entity> extends QuadrupedModel<T> {
    public SheepModel(ModelPart root) {
        super(root);
    }

    /**
     * Returns a built part tree here, where the game's createBodyLayer returns a LayerDefinition
     * carrying the 64x32 texture size.
     */
    public static ModelPart createBodyLayer() {
        float w = 64, h = 32;
        ModelPart body = ModelPart.pieza(0f, 5f, 2f,
                new ModelPart.Cube(28, 8, -4f, -10f, -7f, 8f, 16f, 6f, 0f, false, w, h));
        body.xRot = (float) Math.PI / 2f;
        return ModelPart.pieza(0f, 0f, 0f)
                .hijo("head", ModelPart.pieza(0f, 6f, -8f,
                        new ModelPart.Cube(0, 0, -3f, -4f, -6f, 6f, 6f, 8f, 0f, false, w, h)))
                .hijo("body", body)
                .hijo("right_hind_leg", pata(-3f, 12f, 7f, false, w, h))
                .hijo("left_hind_leg", pata(3f, 12f, 7f, true, w, h))
                .hijo("right_front_leg", pata(-3f, 12f, -5f, false, w, h))
                .hijo("left_front_leg", pata(3f, 12f, -5f, true, w, h));
    }
}
