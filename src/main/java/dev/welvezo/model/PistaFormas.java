package dev.welvezo.model;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Formas libres (caras que no siguen a su hueso) y huesos ocultos, por cuadro. */
public class PistaFormas {
    /** Tope de formas guardadas: un minuto a 30 cuadros por segundo. */
    public static final int MAX = 1800;

    public final List<Forma> formas = new ArrayList<>();
    /** Llave del hueso → cuadros en que se oculta. */
    public final Map<String, BitSet> ocultas = new HashMap<>();
    /** Cuadros con formas que no se guardaron por el tope. */
    public int sinGuardar;
    public int carasSinMaterial;

    public void ocultar(String llave, int cuadro) {
        ocultas.computeIfAbsent(llave, k -> new BitSet()).set(cuadro);
    }

    public boolean vacia() {
        return formas.isEmpty() && ocultas.isEmpty();
    }

    public void limpiar() {
        formas.clear();
        ocultas.clear();
    }

    /** Las caras libres de un cuadro, en unidades de la captura. */
    public static class Forma {
        public final int cuadro;
        /** Pieza y material de cada cara (-1/-1 = sin material). */
        public final int[] pieza;
        public final int[] material;
        public final int[] color;
        public final float[] nrm;
        public final float[] pos;
        public final float[] uv;

        public Forma(int cuadro, int caras) {
            this.cuadro = cuadro;
            pieza = new int[caras];
            material = new int[caras];
            color = new int[caras];
            nrm = new float[caras * 3];
            pos = new float[caras * 12];
            uv = new float[caras * 8];
        }

        public int caras() {
            return pieza.length;
        }
    }
}
