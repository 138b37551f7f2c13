package dev.welvezo.move;

import dev.welvezo.WelveZo;
import dev.welvezo.world.ReplayBridge;

import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * Grabación del movimiento de la escena (tecla M, sola o dentro de una toma de escena): por cada
 * tick de cliente una línea JSON en {@code welvezo-exports/move/move_N.move}, escrita en el momento:
 * <pre>{"camara":[t,x,y,z,yaw,pitch,fov,roll],"entidades":[[id,"minecraft:cow",x,y,z,yaw],...]}</pre>
 * con t en ticks desde el inicio (los de pausa no cuentan) y posiciones del mundo. La cámara es la del
 * último cuadro dibujado; las entidades, donde quedaron al terminar el tick.
 */
@EventBusSubscriber(modid = "welvezo2", value = Dist.CLIENT)
public final class GrabadorMove {
    private static Writer salida;
    private static Path archivo;
    /** Líneas escritas: también la t de la próxima. */
    private static int ticks;

    private GrabadorMove() {
    }

    public static boolean grabando() {
        return salida != null;
    }

    /** Abre el próximo archivo numerado y empieza; null si ya grababa o no se pudo abrir. */
    public static Path empezar() {
        if (salida != null) return null;
        Path carpeta = Minecraft.getInstance().gameDirectory.toPath().resolve("welvezo-exports").resolve("move");
        try {
            Files.createDirectories(carpeta);
            int n = 1;
            while (Files.exists(carpeta.resolve("move_" + n + ".move"))) n++;
            Path p = carpeta.resolve("move_" + n + ".move");
            salida = Files.newBufferedWriter(p, StandardCharsets.UTF_8, StandardOpenOption.CREATE_NEW);
            archivo = p;
            ticks = 0;
            WelveZo.LOG.info("move: grabando en {}", p);
            return p;
        } catch (IOException e) {
            WelveZo.LOG.warn("move: no se pudo abrir un archivo en {}", carpeta, e);
            return null;
        }
    }

    /** Cierra y devuelve el archivo; null si no grababa o no llegó a escribir nada (se borra). */
    public static Path terminar() {
        Path p = archivo;
        int n = ticks;
        if (!cerrar()) return null;
        if (n == 0) {
            try {
                Files.deleteIfExists(p);
            } catch (IOException e) {
                WelveZo.LOG.warn("move: no se pudo borrar el archivo vacio {}", p, e);
            }
            return null;
        }
        WelveZo.LOG.info("move: {} ticks en {}", n, p);
        return p;
    }

    @SubscribeEvent
    public static void onTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (salida == null || mc.level == null || mc.isPaused()) return;
        Camera cam = mc.gameRenderer.getMainCamera();
        Vec3 cp = cam.getPosition();
        StringBuilder l = new StringBuilder("{\"camara\":[").append(ticks)
                .append(',').append(cp.x).append(',').append(cp.y).append(',').append(cp.z)
                .append(',').append(cam.getYRot()).append(',').append(cam.getXRot())
                .append(',').append((float) mc.gameRenderer.getFov(cam, 1.0F, true))
                .append(',').append(ReplayBridge.roll(mc.getCameraEntity()))
                .append("],\"entidades\":[");
        boolean primera = true;
        for (Entity e : mc.level.entitiesForRendering()) {
            if (e.isRemoved()) continue;
            if (!primera) l.append(',');
            primera = false;
            l.append('[').append(e.getId()).append(",\"").append(BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()))
                    .append("\",").append(e.getX()).append(',').append(e.getY())
                    .append(',').append(e.getZ()).append(',').append(e.getYRot()).append(']');
        }
        l.append("]}\n");
        try {
            salida.write(l.toString());
            ticks++;
        } catch (IOException e) {
            WelveZo.LOG.warn("move: no se pudo escribir en {}; se corta la grabacion", archivo, e);
            cerrar();
        }
    }

    /** Cierra el archivo abierto; false si no había. */
    private static boolean cerrar() {
        if (salida == null) return false;
        try {
            salida.close();
        } catch (IOException e) {
            WelveZo.LOG.warn("move: no se pudo cerrar {}", archivo, e);
        }
        salida = null;
        archivo = null;
        return true;
    }
}
