package dev.welvezo.capture;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.function.BiConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;

import org.joml.Matrix4f;

/**
 * Lo que los mixins de {@code dev.welvezo.mixin.impl} hacen dentro del juego antes de llamar a los
 * sensores.
 */
public final class Ganchos {
    private Ganchos() {}

    /** Hay un dibujo de entidad leyéndose: el dibujo repetido adentro sigue de largo. */
    private static boolean leyendo;

    /**
     * Al entrar en {@code EntityRenderDispatcher.render} (x, y, z relativos a la cámara). Con el
     * sensor activo repite el dibujo con {@code dibujar} sobre un árbol de poses que parte de la pose
     * recibida y con los buffers del juego más una copia, con {@link PartNamer} puesto como en la
     * captura propia (así ambos árboles nombran igual sus piezas), y deja la lectura de la entidad.
     *
     * @return si el dibujo ya se hizo (el mixin cancela entonces el original)
     */
    public static boolean dibujoDeEntidad(Entity e, double x, double y, double z, float partial,
            PoseStack pose, MultiBufferSource buffers, BiConsumer<PoseStack, MultiBufferSource> dibujar) {
        if (leyendo || !SensorDibujo.activo()) return false;
        Matrix4f r0 = new Matrix4f(pose.last().pose());
        PoseTree t = SensorDibujo.empezar(pose);
        CaptureBuffers copia = new CaptureBuffers(t);
        leyendo = true;
        try (PartNamer ignored = PartNamer.install(
                Minecraft.getInstance().getEntityRenderDispatcher().getRenderer(e))) {
            dibujar.accept(t, SensorDibujo.tee(buffers, copia));
        } finally {
            leyendo = false;
        }
        SensorDibujo.terminar(e, t, copia, r0, x, y, z, partial);
        return true;
    }

    /** Justo antes del {@code pushPose} de una pieza: el nodo que abre lleva la pieza y su nombre. */
    public static void anunciarPieza(ModelPart pieza, PoseStack pose) {
        if (pose instanceof PoseTree t) t.announce(pieza, PartNamer.nameOf(pieza));
    }

    /** Un paquete que llega al cliente. */
    public static void paquete(Packet<?> p) {
        if (SensorRed.activo()) SensorRed.anotar(p);
    }
}
