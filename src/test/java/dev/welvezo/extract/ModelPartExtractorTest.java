/*
 * Checks ModelPartExtractor.findRoots. It returns a model's top-level parts by name in a fixed
 * order and leaves out a part hanging from another part. It throws NotApplicable for a model with
 * no parts. A small test model, with a tail attached to its body, covers the nested case.
 */
package dev.welvezo.extract;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;

import net.minecraft.client.model.CowModel;
import net.minecraft.client.model.MinecartModel;
import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelPart;

import org.junit.jupiter.api.Test;

class ModelPartExtractorTest {

    /** Modelo de prueba: {@code cola} cuelga de {@code cuerpo}. */
    static class ConCola extends Model {
        /**
         * Both parts are fields of the model, so only the child link made in the constructor makes
         * one of them not a root.
         */
        final ModelPart cuerpo = ModelPart.pieza(0, 0, 0);
        final ModelPart cola = ModelPart.pieza(0, 0, 0);

        ConCola() {
            super(t -> null);
            // Attaching cola under cuerpo is why findRoots returns only cuerpo.
            cuerpo.hijo("cola", cola);
        }

        @Override
        public void renderToBuffer(PoseStack pose, VertexConsumer buffer, int light, int overlay, int color) {}
    }

    @Test
    void raicesDeLaVacaYDelCarroEnOrdenFijo() throws Exception {
        // The keys are copied into a list so that order counts, not just membership.
        assertEquals(List.of("head", "body", "rightHindLeg", "leftHindLeg", "rightFrontLeg", "leftFrontLeg"),
                List.copyOf(ModelPartExtractor.findRoots(new CowModel<>(CowModel.createBodyLayer())).keySet()));
        assertEquals(List.of("bottom", "front", "back", "left", "right"),
                List.copyOf(ModelPartExtractor.findRoots(new MinecartModel<>(MinecartModel.createBodyLayer())).keySet()));
    }

    @Test
    void sinDescendientesYSinPiezasNoAplica() throws Exception {
        // The tail is reachable as a field but is left out because it hangs from cuerpo.
        assertEquals(List.of("cuerpo"), List.copyOf(ModelPartExtractor.findRoots(new ConCola()).keySet()));
        Model vacio = new Model(t -> null) {
            @Override
            public void renderToBuffer(PoseStack pose, VertexConsumer buffer, int light, int overlay, int color) {}
        };
        // An anonymous model with no ModelPart fields makes findRoots throw NotApplicable.
        assertThrows(ModelPartExtractor.NotApplicable.class, () -> ModelPartExtractor.findRoots(vacio));
    }
}
