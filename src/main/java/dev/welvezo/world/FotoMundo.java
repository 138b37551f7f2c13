package dev.welvezo.world;

import dev.welvezo.WelveZo;

import java.io.IOException;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.server.level.ServerLevel;

/**
 * La "foto" del mundo de una toma: al empezar, el servidor integrado guarda sus chunks y los
 * archivos de región quedan en {@code carpeta/region/}, que la exportación mete en la escena. Sin
 * servidor integrado (un servidor de afuera) no hay foto.
 */
final class FotoMundo {
    /** Carpeta de la foto de la toma en curso, o null. */
    private static Path carpeta;

    private FotoMundo() {
    }

    /** Saca la foto; si no se puede, la toma sigue sin ella y {@link #activa()} queda en false. */
    static void empezar(Path carpetaFoto) {
        Minecraft mc = Minecraft.getInstance();
        IntegratedServer server = mc.getSingleplayerServer();
        ServerLevel nivel = server == null || mc.level == null ? null : server.getLevel(mc.level.dimension());
        if (nivel == null) {
            WelveZo.LOG.info("sin servidor integrado: la toma va sin foto del mundo");
            return;
        }
        try {
            nivel.guardarRegiones(carpetaFoto.resolve("region"));
            carpeta = carpetaFoto;
            WelveZo.LOG.info("foto del mundo en {}", carpetaFoto);
        } catch (IOException | RuntimeException e) {
            WelveZo.LOG.warn("no se pudo sacar la foto del mundo en {}; la toma va sin ella", carpetaFoto, e);
        }
    }

    static boolean activa() {
        return carpeta != null;
    }

    static void terminar() {
        carpeta = null;
    }
}
