package dev.welvezo.capture;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.welvezo.Cliente;
import dev.welvezo.export.ExportService;

import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SensorDibujoTest {

    @TempDir
    Path juego;

    /** Como el juego con MixinEntityRenderDispatcher: dibuja la entidad por el dispatcher, con el gancho. */
    static void dibujar(Entity e, MultiBufferSource buffers) {
        Minecraft mc = Minecraft.getInstance();
        EntityRenderDispatcher d = mc.getEntityRenderDispatcher();
        Vec3 cam = mc.gameRenderer.getMainCamera().getPosition();
        double x = e.getX() - cam.x, y = e.getY() - cam.y, z = e.getZ() - cam.z;
        PoseStack pose = new PoseStack();
        if (!Ganchos.dibujoDeEntidad(e, x, y, z, 0f, pose, buffers,
                (p, b) -> d.render(e, x, y, z, e.getYRot(), 0f, p, b, 0xF000F0)))
            d.render(e, x, y, z, e.getYRot(), 0f, pose, buffers, 0xF000F0);
    }

    @Test
    void laLecturaDelDibujoSirveEnSuCuadroYNoEnElSiguiente() throws Exception {
        Cliente c = Cliente.arrancar(juego);
        c.jugar("play", "chat /summon minecraft:cow ~3 ~ ~", "tick 5");
        SensorDibujo.grabando(true);
        c.jugar("tick 1");
        Cow vaca = (Cow) Minecraft.getInstance().level.entidades().stream()
                .filter(Cow.class::isInstance).findFirst().orElseThrow();

        dibujar(vaca, MultiBufferSource.immediate());
        SensorDibujo.Lectura l = SensorDibujo.ultima(vaca.getUUID());
        assertEquals(SensorDibujo.cuadroActual(), l.cuadro());
        assertEquals(1, l.tree().root().children.size(), "bajo la raiz, solo el push del dispatcher");
        assertTrue(l.buffers().totalVertices() > 0);
        ExportService.capturarCuadro(vaca, 0f, false);
        assertEquals("juego=1", SensorDibujo.usos());

        c.jugar("tick 1");
        ExportService.capturarCuadro(vaca, 0f, false);
        assertEquals("juego=1 sin_lectura=1", SensorDibujo.usos());
    }
}
