package dev.welvezo.mapa;

import com.mojang.blaze3d.platform.NativeImage;

import dev.welvezo.WelveZo;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;

/**
 * El mapa de toda la partida: lo que {@link MapaMundo} fue dibujando, guardado por regiones de 512 bloques
 * (PNG de 256x256, 2 bloques por pixel) en {@code welvezo-exports/mapa/<partida>/<dimension>/r.<rx>.<rz>.png},
 * con sus limites en {@code limites.txt}. Las regiones pasan a textura recien cuando se ven.
 */
public final class MapaGrande {
    private static final int BLOQUES = 512;
    private static final int PX = 256;
    private static final int PASO = BLOQUES / PX;

    /** Una region del mapa grande, ya cargada como textura. */
    public static final class Region {
        public final int rx;
        public final int rz;
        public final ResourceLocation id;

        Region(int rx, int rz, ResourceLocation id) {
            this.rx = rx;
            this.rz = rz;
            this.id = id;
        }
    }

    /** Carpeta de la partida y dimension actuales, las regiones que tiene y las que ya son textura. */
    private static Path carpeta;
    private static final Set<Long> conocidas = new HashSet<>();
    private static final Map<Long, Region> cargadas = new HashMap<>();

    private MapaGrande() {}

    /** {minX, minZ, maxX, maxZ} en bloques (max exclusivo) de todo lo guardado de esta partida; null si no hay nada. */
    public static int[] limitesDeEstaPartida() {
        Path p = carpeta();
        if (p == null || !Files.isRegularFile(p.resolve("limites.txt"))) return null;
        try {
            String[] v = Files.readString(p.resolve("limites.txt")).trim().split(" ");
            return new int[] {Integer.parseInt(v[0]), Integer.parseInt(v[1]), Integer.parseInt(v[2]), Integer.parseInt(v[3])};
        } catch (IOException | RuntimeException e) {
            WelveZo.LOG.warn("mapa grande: limites ilegibles en {}: {}", p, e.toString());
            return null;
        }
    }

    /**
     * Las regiones guardadas que tocan el rectangulo de bloques. Van las que ya son textura; de las que
     * faltan se cargan a lo sumo {@code n} por llamada, asi abrir un mapa grande no traba un cuadro.
     */
    public static Iterable<Region> visibles(int x0, int z0, int x1, int z1, int n) {
        List<Region> out = new ArrayList<>();
        Path p = carpeta();
        if (p == null) return out;
        for (long k : new ArrayList<>(conocidas)) {
            int rx = (int) (k >> 32), rz = (int) k;
            if (rx < x0 >> 9 || rx > x1 >> 9 || rz < z0 >> 9 || rz > z1 >> 9) continue;
            Region r = cargadas.get(k);
            if (r == null && n > 0) {
                n--;
                r = cargar(p, rx, rz);
            }
            if (r != null) out.add(r);
        }
        return out;
    }

    private static Region cargar(Path p, int rx, int rz) {
        try (InputStream in = Files.newInputStream(p.resolve(nombre(rx, rz)))) {
            NativeImage img = NativeImage.read(in);
            Region r = new Region(rx, rz, Minecraft.getInstance().getTextureManager().register("welvezo_region",
                    new DynamicTexture(img)));
            cargadas.put(MapaMundo.clave(rx, rz), r);
            return r;
        } catch (IOException e) {
            // Una region rota no se vuelve a intentar.
            WelveZo.LOG.warn("mapa grande: no se pudo leer la region {},{}: {}", rx, rz, e.toString());
            conocidas.remove(MapaMundo.clave(rx, rz));
            return null;
        }
    }

    /**
     * Pasa a las regiones los pixeles con datos del mapa ({@code img}, desde el bloque (x0, z0), {@code paso}
     * bloques por pixel) y agranda los limites. Lo que no esta cargado ahora queda como estaba.
     */
    static void guardar(int x0, int z0, int paso, NativeImage img) {
        Path p = carpeta();
        if (p == null) return;
        Map<Long, NativeImage> regiones = new HashMap<>();
        int[] lim = limitesDeEstaPartida();
        try {
            Files.createDirectories(p);
            for (int j = 0; j < img.getHeight(); j++) {
                for (int i = 0; i < img.getWidth(); i++) {
                    int c = img.getPixelRGBA(i, j);
                    if (c >>> 24 == 0) continue;
                    int x = x0 + i * paso, z = z0 + j * paso;
                    if (lim == null) lim = new int[] {x, z, x + paso, z + paso};
                    lim[0] = Math.min(lim[0], x); lim[1] = Math.min(lim[1], z);
                    lim[2] = Math.max(lim[2], x + paso); lim[3] = Math.max(lim[3], z + paso);
                    // Un pixel del mapa cubre paso x paso bloques: todos los pixeles de region que caen adentro.
                    for (int bx = x; bx < x + Math.max(paso, PASO); bx += PASO) {
                        for (int bz = z; bz < z + Math.max(paso, PASO); bz += PASO) {
                            NativeImage r = regiones.get(MapaMundo.clave(bx >> 9, bz >> 9));
                            if (r == null) {
                                r = abrir(p, bx >> 9, bz >> 9);
                                regiones.put(MapaMundo.clave(bx >> 9, bz >> 9), r);
                            }
                            r.setPixelRGBA((bx & (BLOQUES - 1)) / PASO, (bz & (BLOQUES - 1)) / PASO, c);
                        }
                    }
                }
            }
            for (Map.Entry<Long, NativeImage> e : regiones.entrySet()) {
                long k = e.getKey();
                Files.write(p.resolve(nombre((int) (k >> 32), (int) k)), e.getValue().asByteArray());
                conocidas.add(k);
                // La textura vieja de esa region se vuelve a cargar cuando se vea.
                Region vieja = cargadas.remove(k);
                if (vieja != null) Minecraft.getInstance().getTextureManager().release(vieja.id);
            }
            if (lim != null) Files.writeString(p.resolve("limites.txt"), lim[0] + " " + lim[1] + " " + lim[2] + " " + lim[3]);
        } catch (IOException e) {
            WelveZo.LOG.warn("mapa grande: no se pudo guardar en {}", p, e);
        } finally {
            regiones.values().forEach(NativeImage::close);
        }
    }

    /** La imagen guardada de la region, o una transparente si no hay (o no se puede leer). */
    private static NativeImage abrir(Path p, int rx, int rz) {
        Path f = p.resolve(nombre(rx, rz));
        if (Files.isRegularFile(f)) {
            try (InputStream in = Files.newInputStream(f)) {
                NativeImage img = NativeImage.read(in);
                if (img.getWidth() == PX && img.getHeight() == PX) return img;
                img.close();
            } catch (IOException e) {
                WelveZo.LOG.warn("mapa grande: region {} ilegible, se rehace: {}", f, e.toString());
            }
        }
        return new NativeImage(PX, PX, true);
    }

    private static String nombre(int rx, int rz) {
        return "r." + rx + "." + rz + ".png";
    }

    /**
     * La carpeta de la partida y dimension actuales; null fuera de una partida local. Al cambiar de partida o
     * de dimension suelta las texturas de la anterior y relee que regiones hay.
     */
    private static Path carpeta() {
        Minecraft mc = Minecraft.getInstance();
        Path p = null;
        if (mc.level != null && mc.getSingleplayerServer() != null) {
            p = mc.gameDirectory.toPath().resolve("welvezo-exports").resolve("mapa")
                    .resolve(limpio(mc.getSingleplayerServer().getWorldData().getLevelName()))
                    .resolve(limpio(mc.level.dimension().location().toString()));
        }
        if (!Objects.equals(p, carpeta)) {
            for (Region r : cargadas.values()) mc.getTextureManager().release(r.id);
            cargadas.clear();
            conocidas.clear();
            carpeta = p;
            if (p != null && Files.isDirectory(p)) {
                try (DirectoryStream<Path> archivos = Files.newDirectoryStream(p, "r.*.png")) {
                    for (Path f : archivos) {
                        String[] partes = f.getFileName().toString().split("\\.");
                        try {
                            conocidas.add(MapaMundo.clave(Integer.parseInt(partes[1]), Integer.parseInt(partes[2])));
                        } catch (RuntimeException e) {
                            WelveZo.LOG.warn("mapa grande: archivo ajeno {}", f);
                        }
                    }
                } catch (IOException e) {
                    WelveZo.LOG.warn("mapa grande: no se pudo listar {}", p, e);
                }
            }
        }
        return p;
    }

    /** El nombre como carpeta: solo letras, numeros, punto, guion y guion bajo. */
    private static String limpio(String s) {
        String l = s.replaceAll("[^A-Za-z0-9._-]", "_");
        return l.isEmpty() || l.equals(".") || l.equals("..") ? "_" : l;
    }
}
