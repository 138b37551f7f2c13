package dev.welvezo.mapa;

import net.minecraft.client.Minecraft;
import net.minecraft.world.level.Level;

/**
 * La zona marcada en el mapa: solo se graba lo que cae adentro. Vale para la
 * dimensión donde se marcó y dura lo que dura la sesión de juego (no se guarda).
 */
public class Seleccion {

    private final String dimension;
    /** Límites en chunks, inclusivos. */
    public final int chunkMinX, chunkMinZ, chunkMaxX, chunkMaxZ;

    private static Seleccion marcada;

    public Seleccion(String dimension, int chunkMinX, int chunkMinZ, int chunkMaxX, int chunkMaxZ) {
        this.dimension = dimension;
        this.chunkMinX = chunkMinX;
        this.chunkMinZ = chunkMinZ;
        this.chunkMaxX = chunkMaxX;
        this.chunkMaxZ = chunkMaxZ;
    }

    public static String nombreDimension(Level level) {
        return level.dimension().location().toString();
    }

    public static void fijar(Seleccion s) {
        marcada = s;
    }

    public static void limpiar() {
        marcada = null;
    }

    /** La zona marcada, sea de la dimensión que sea. */
    public static Seleccion marcada() {
        return marcada;
    }

    /** La zona marcada si es de la dimensión actual; si no, null. */
    public static Seleccion actual() {
        Seleccion s = marcada;
        Minecraft mc = Minecraft.getInstance();
        if (s == null || mc.level == null || !s.dimension.equals(nombreDimension(mc.level))) return null;
        return s;
    }

    /** Si el chunk se graba: sin zona activa, todos. */
    public static boolean entraChunk(int cx, int cz) {
        Seleccion s = actual();
        return s == null || cx >= s.chunkMinX && cx <= s.chunkMaxX && cz >= s.chunkMinZ && cz <= s.chunkMaxZ;
    }

    /** Lo mismo, en coordenadas de bloque. */
    public static boolean entra(int x, int z) {
        return entraChunk(x >> 4, z >> 4);
    }

    @Override
    public String toString() {
        return "chunks " + chunkMinX + "," + chunkMinZ + " a " + chunkMaxX + "," + chunkMaxZ
            + " (" + (chunkMaxX - chunkMinX + 1) * 16 + "x" + (chunkMaxZ - chunkMinZ + 1) * 16 + " bloques) en " + dimension;
    }
}
