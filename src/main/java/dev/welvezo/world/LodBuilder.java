package dev.welvezo.world;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Terreno lejano propio: tiles de 64×64 bloques simplificados en celdas,
 * cada celda un quad a la altura del suelo con el color de mapa de su bloque
 * de arriba, más paredes hacia las celdas vecinas más bajas. Solo usa chunks
 * cargados y deja afuera los que ya se graban con bloques reales.
 */
public final class LodBuilder {

    /** Color ARGB por bloque de superficie, de esta toma. */
    private static final Map<BlockState, Integer> COLORES = new HashMap<>();

    private LodBuilder() {
    }

    /** Olvida los colores guardados (al empezar una toma). */
    public static void olvidarColores() {
        COLORES.clear();
    }

    /** Lado de la celda (bloques) de un tile a esa distancia del jugador. */
    public static int celda(double distancia) {
        return distancia < 128 ? 2 : distancia < 256 ? 4 : 8;
    }

    /**
     * Quads del tile {@code (tx, tz)} en coordenadas de escena. Anota en
     * {@code chunksLodPropio} los chunks que usó ({@code cx << 32 ^ cz}).
     * {@code radioDetalle} no hace falta aparte: los chunks del detalle ya
     * vienen en {@code chunksReales}.
     */
    public static List<float[]> tile(ClientLevel level, int tx, int tz, BlockPos origen, BlockPos centro,
                                     int radioDetalle, Set<Long> chunksLodPropio, Set<Long> chunksReales) {
        int x0 = tx * 64, z0 = tz * 64;
        int c = celda(Math.hypot(x0 + 32 - centro.getX(), z0 + 32 - centro.getZ()));
        int n = 64 / c;
        int[] alto = new int[n * n];
        int[] color = new int[n * n];
        List<float[]> out = new ArrayList<>();
        for (int i = 0; i < n; i++)
            for (int j = 0; j < n; j++) {
                int k = i * n + j;
                alto[k] = altura(level, x0 + i * c, z0 + j * c, c, chunksReales);
                if (alto[k] == Integer.MIN_VALUE) continue;
                int cx = x0 + i * c >> 4, cz = z0 + j * c >> 4;
                chunksLodPropio.add((long) cx << 32 ^ (cz & 0xFFFFFFFFL));
                BlockPos arriba = new BlockPos(x0 + i * c + c / 2, alto[k] - 1, z0 + j * c + c / 2);
                color[k] = COLORES.computeIfAbsent(level.getBlockState(arriba),
                    st -> 0xFF000000 | st.getMapColor(level, arriba).col);
            }
        float ox = origen.getX(), oy = origen.getY(), oz = origen.getZ();
        for (int i = 0; i < n; i++)
            for (int j = 0; j < n; j++) {
                int k = i * n + j;
                int h = alto[k];
                if (h == Integer.MIN_VALUE) continue;
                float xa = x0 + i * c - ox, xb = xa + c, za = z0 + j * c - oz, zb = za + c, y = h - oy;
                quad(out, color[k], 0, 1, 0, xa, y, za, xa, y, zb, xb, y, zb, xb, y, za);
                // Paredes hacia las vecinas más bajas (las de otros tiles se miden igual).
                int lado = sombra(color[k]);
                int e = i + 1 < n ? alto[k + n] : altura(level, x0 + 64, z0 + j * c, c, chunksReales);
                int w = i > 0 ? alto[k - n] : altura(level, x0 - c, z0 + j * c, c, chunksReales);
                int s = j + 1 < n ? alto[k + 1] : altura(level, x0 + i * c, z0 + 64, c, chunksReales);
                int no = j > 0 ? alto[k - 1] : altura(level, x0 + i * c, z0 - c, c, chunksReales);
                if (e != Integer.MIN_VALUE && e < h)
                    quad(out, lado, 1, 0, 0, xb, y, zb, xb, e - oy, zb, xb, e - oy, za, xb, y, za);
                if (w != Integer.MIN_VALUE && w < h)
                    quad(out, lado, -1, 0, 0, xa, y, za, xa, w - oy, za, xa, w - oy, zb, xa, y, zb);
                if (s != Integer.MIN_VALUE && s < h)
                    quad(out, lado, 0, 0, 1, xa, y, zb, xa, s - oy, zb, xb, s - oy, zb, xb, y, zb);
                if (no != Integer.MIN_VALUE && no < h)
                    quad(out, lado, 0, 0, -1, xb, y, za, xb, no - oy, za, xa, no - oy, za, xa, y, za);
            }
        return out;
    }

    /**
     * Altura del suelo (primer Y libre) en la columna del medio de la celda
     * de lado {@code c} que empieza en {@code (x, z)}; {@code MIN_VALUE} si
     * su chunk no está cargado, se graba con bloques reales o la columna está vacía.
     */
    private static int altura(ClientLevel level, int x, int z, int c, Set<Long> chunksReales) {
        int cx = x >> 4, cz = z >> 4;
        if (chunksReales.contains((long) cx << 32 ^ (cz & 0xFFFFFFFFL))
                || WorldCapture.chunkReal(level, cx, cz) == null) return Integer.MIN_VALUE;
        int h = level.getHeight(Heightmap.Types.WORLD_SURFACE, x + c / 2, z + c / 2);
        return h <= level.getMinBuildHeight() ? Integer.MIN_VALUE : h;
    }

    /** Color de las paredes: el de arriba un poco más oscuro, como los lados de los bloques. */
    private static int sombra(int argb) {
        int r = (argb >> 16 & 0xFF) * 4 / 5, g = (argb >> 8 & 0xFF) * 4 / 5, b = (argb & 0xFF) * 4 / 5;
        return argb & 0xFF000000 | r << 16 | g << 8 | b;
    }

    private static void quad(List<float[]> out, int argb, float nx, float ny, float nz, float... p) {
        for (int v = 0; v < 4; v++)
            out.add(new float[]{p[v * 3], p[v * 3 + 1], p[v * 3 + 2], 0f, 0f, nx, ny, nz, Float.intBitsToFloat(argb)});
    }
}
