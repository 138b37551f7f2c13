package dev.welvezo.world;

import dev.welvezo.WelveZo;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.storage.LevelResource;

/**
 * La "foto" del mundo de una toma: al empezar, el servidor integrado guarda sus chunks y los
 * archivos de región de la dimensión quedan copiados en {@code carpeta/region/}, que la exportación
 * mete en la escena. Sin servidor integrado (un servidor de afuera) no hay foto.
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
        if (server == null || mc.level == null) {
            WelveZo.LOG.info("sin servidor integrado: la toma va sin foto del mundo");
            return;
        }
        Path regiones = DimensionType.getStorageFolder(mc.level.dimension(),
                server.getWorldPath(LevelResource.ROOT)).resolve("region");
        try {
            if (!server.saveAllChunks(true, true, true) || !Files.isDirectory(regiones)) {
                throw new IOException("el servidor no guardo los chunks en " + regiones);
            }
            Path destino = Files.createDirectories(carpetaFoto.resolve("region"));
            try (Stream<Path> archivos = Files.list(regiones)) {
                for (Path p : (Iterable<Path>) archivos.filter(p -> p.toString().endsWith(".mca"))::iterator) {
                    Files.copy(p, destino.resolve(p.getFileName().toString()), StandardCopyOption.REPLACE_EXISTING);
                }
            }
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
