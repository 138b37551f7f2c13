package dev.welvezo.mapa;

import com.mojang.blaze3d.platform.NativeImage;

import dev.welvezo.world.WorldCapture;
import dev.welvezo.world.WorldRecorder;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.MapColor;

/**
 * El mapa visto desde arriba de los chunks cargados alrededor del jugador, como textura dinamica. Se arma
 * una vez por pantalla de mapa; lo que dibuja queda tambien en el mapa grande de la partida.
 */
public final class MapaMundo {
    /** Bloque del pixel de arriba a la izquierda. */
    public final int x0;
    public final int z0;
    /** Tamaño de la imagen en pixeles. */
    public final int ancho;
    public final int alto;
    public final int bloquesPorPixel;

    private final ResourceLocation textura;
    /** Chunks cargados al armar el mapa, por chunk desde el de (x0, z0). */
    private final boolean[][] cargados;
    private final int[] limites;
    private final List<SeccionDh> tilesDh;

    private MapaMundo(int x0, int z0, int lado, int bloquesPorPixel, ResourceLocation textura, boolean[][] cargados,
                      int[] limites, List<SeccionDh> tilesDh) {
        this.x0 = x0;
        this.z0 = z0;
        this.ancho = lado;
        this.alto = lado;
        this.bloquesPorPixel = bloquesPorPixel;
        this.textura = textura;
        this.cargados = cargados;
        this.limites = limites;
        this.tilesDh = tilesDh;
    }

    /** El cuadrado de {@code radioBloques} alrededor del jugador, un pixel cada {@code bloquesPorPixel} bloques. */
    public static MapaMundo alrededorDelJugador(int radioBloques, int bloquesPorPixel) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        int jx = mc.player != null ? mc.player.getBlockX() : 0;
        int jz = mc.player != null ? mc.player.getBlockZ() : 0;
        // Alineado a la grilla de pixeles, asi el mapa grande recibe siempre los mismos bloques.
        int x0 = Math.floorDiv(jx - radioBloques, bloquesPorPixel) * bloquesPorPixel;
        int z0 = Math.floorDiv(jz - radioBloques, bloquesPorPixel) * bloquesPorPixel;
        int lado = Math.max(1, 2 * radioBloques / bloquesPorPixel);
        int x1 = x0 + lado * bloquesPorPixel, z1 = z0 + lado * bloquesPorPixel;   // exclusivos
        boolean[][] cargados = new boolean[((x1 - 1) >> 4) - (x0 >> 4) + 1][((z1 - 1) >> 4) - (z0 >> 4) + 1];
        int[] lim = null;
        for (int cx = x0 >> 4; cx <= (x1 - 1) >> 4; cx++) {
            for (int cz = z0 >> 4; cz <= (z1 - 1) >> 4; cz++) {
                if (level == null || WorldCapture.chunkReal(level, cx, cz) == null) continue;
                cargados[cx - (x0 >> 4)][cz - (z0 >> 4)] = true;
                if (lim == null) lim = new int[] {cx << 4, cz << 4, (cx << 4) + 16, (cz << 4) + 16};
                lim[0] = Math.min(lim[0], cx << 4); lim[1] = Math.min(lim[1], cz << 4);
                lim[2] = Math.max(lim[2], (cx << 4) + 16); lim[3] = Math.max(lim[3], (cz << 4) + 16);
            }
        }
        // Sin datos el pixel queda transparente: abajo se ve el mapa grande.
        NativeImage img = new NativeImage(lado, lado, true);
        for (int j = 0; j < lado; j++) {
            for (int i = 0; i < lado; i++) {
                int x = x0 + i * bloquesPorPixel, z = z0 + j * bloquesPorPixel;
                if (cargados[(x >> 4) - (x0 >> 4)][(z >> 4) - (z0 >> 4)]) img.setPixelRGBA(i, j, color(level, x, z, bloquesPorPixel));
            }
        }
        MapaGrande.guardar(x0, z0, bloquesPorPixel, img);
        ResourceLocation id = mc.getTextureManager().register("welvezo_mapa", new DynamicTexture(img));
        return new MapaMundo(x0, z0, lado, bloquesPorPixel, id, cargados,
                lim != null ? lim : new int[] {x0, z0, x1, z1}, WorldRecorder.areasDh());
    }

    /**
     * Color (ABGR) del bloque de arriba de la columna, como en los mapas del juego: mas claro si la columna
     * sube respecto de la del norte y mas oscuro si baja. Los bloques sin color de mapa dejan ver lo de abajo.
     */
    private static int color(ClientLevel level, int x, int z, int paso) {
        int suelo = level.getHeight(Heightmap.Types.WORLD_SURFACE, x, z);
        int y = suelo - 1;
        MapColor m = MapColor.NONE;
        for (; y >= level.getMinBuildHeight(); y--) {
            BlockPos pos = new BlockPos(x, y, z);
            m = level.getBlockState(pos).getMapColor(level, pos);
            if (m != MapColor.NONE) break;
        }
        if (m == MapColor.NONE) return 0xFF000000;
        int norte = level.getHeight(Heightmap.Types.WORLD_SURFACE, x, z - paso);
        int f = suelo > norte ? 255 : suelo < norte ? 180 : 220;
        int r = (m.col >> 16 & 255) * f / 255, g = (m.col >> 8 & 255) * f / 255, b = (m.col & 255) * f / 255;
        return 0xFF000000 | b << 16 | g << 8 | r;
    }

    /** x en los 32 bits altos, z en los bajos. */
    static long clave(int cx, int cz) {
        return (long) cx << 32 | (cz & 0xffffffffL);
    }

    public ResourceLocation textura() {
        return textura;
    }

    /** {minX, minZ, maxX, maxZ} en bloques (max exclusivo) de los chunks cargados; un arreglo nuevo en cada llamada. */
    public int[] limites() {
        return limites.clone();
    }

    /** Si el chunk estaba cargado al armar el mapa. */
    public boolean hayDatos(int cx, int cz) {
        int i = cx - (x0 >> 4), j = cz - (z0 >> 4);
        return i >= 0 && j >= 0 && i < cargados.length && j < cargados[i].length && cargados[i][j];
    }

    /** Las secciones de DH al armar el mapa: siempre los mismos objetos. */
    public List<SeccionDh> tilesDh() {
        return tilesDh;
    }

    /** Suelta la textura (y su imagen). */
    public void cerrar() {
        Minecraft.getInstance().getTextureManager().release(textura);
    }
}
