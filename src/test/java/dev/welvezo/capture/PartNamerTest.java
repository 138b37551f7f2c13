package dev.welvezo.capture;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.welvezo.Cliente;
import dev.welvezo.model.Bone;
import dev.welvezo.model.MobModel;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.CowModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.animal.Cow;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PartNamerTest {

    @TempDir
    Path juego;

    /**
     * El modelo de la vaca del juego, con el gancho de MixinModelPart en cada ModelPart.render: al
     * entrar, y antes de su pushPose (estas piezas no tienen hijas, así que es lo primero que hacen).
     */
    static final class VacaConGancho extends CowModel<Cow> {
        VacaConGancho() {
            super(CowModel.createBodyLayer());
        }

        @Override
        public void renderToBuffer(PoseStack pose, VertexConsumer buffer, int luz, int overlay, int color) {
            for (ModelPart p : List.of(head, body, rightHindLeg, leftHindLeg, rightFrontLeg, leftFrontLeg)) {
                PartNamer.contarAviso();
                Ganchos.anunciarPieza(p, pose);
                p.render(pose, buffer, luz, overlay, color);
            }
        }
    }

    @Test
    void laVacaDibujadaConElGanchoDaHuesosConElNombreDeSusPiezas() throws Exception {
        Cliente.arrancar(juego).jugar("play", "chat /summon minecraft:cow ~3 ~ ~", "tick 1");
        Cow vaca = (Cow) Minecraft.getInstance().level.entidades().stream()
                .filter(Cow.class::isInstance).findFirst().orElseThrow();
        var renderer = new LivingEntityRenderer<Cow, CowModel<Cow>>(new VacaConGancho()) {
            @Override
            public ResourceLocation getTextureLocation(Cow c) {
                return ResourceLocation.withDefaultNamespace("textures/entity/cow/cow.png");
            }
        };
        PoseTree t = new PoseTree();
        CaptureBuffers b = new CaptureBuffers(t);
        try (PartNamer n = PartNamer.install(renderer)) {
            renderer.render(vaca, 0f, 0f, t, b, 0xF000F0);
            assertArrayEquals(new int[]{6, 6}, PartNamer.avisos(), "6 entradas en ModelPart.render, 6 con nombre");
        }

        List<String> nombres = new ArrayList<>();
        for (MobModel.Piece p : CaptureExtractor.build("minecraft:cow", t, b, false).pieces)
            p.roots.forEach(h -> juntar(h, nombres));
        assertEquals(List.of("bone_0", "head", "body", "rightHindLeg", "leftHindLeg", "rightFrontLeg", "leftFrontLeg"),
                nombres, "bajo el push sin nombre del renderer, una pieza por hueso");
    }

    private static void juntar(Bone h, List<String> out) {
        out.add(h.name);
        h.children.forEach(c -> juntar(c, out));
    }
}
