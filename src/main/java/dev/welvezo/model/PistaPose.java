package dev.welvezo.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Pista de poses por cuadro de una entidad. Las llaves van en una tabla única de la pista; cada
 * cuadro guarda solo sus 9 valores por hueso y un esquema (qué llave va en cada hueco y su padre)
 * que se comparte con el cuadro anterior cuando no cambia.
 */
public class PistaPose {
    private final List<String> llaves = new ArrayList<>();
    private final Map<String, Integer> indices = new HashMap<>();
    private List<float[]> datos = new ArrayList<>();
    private List<Esquema> esquemas = new ArrayList<>();

    /** Qué llave ocupa cada hueco del cuadro, y el hueco de cada llave. */
    private static final class Esquema {
        final int[] llaveDe;
        /** Código de padre por hueco (índice de llave, -1 raíz, -2 sin resolver); null = sin padres. */
        final int[] padres;
        /** Índice de llave → hueco, -1 si no está. */
        final int[] huecoDe;

        Esquema(int[] llaveDe, int[] padres, int llavesTotales) {
            this.llaveDe = llaveDe;
            this.padres = padres;
            huecoDe = new int[llavesTotales];
            Arrays.fill(huecoDe, -1);
            for (int h = 0; h < llaveDe.length; h++) if (huecoDe[llaveDe[h]] < 0) huecoDe[llaveDe[h]] = h;
        }
    }

    /** Agrega un cuadro; los valores no finitos se guardan tal cual. */
    public void agregar(Pose pose) {
        int n = pose.llaves.length;
        int[] llaveDe = new int[n];
        for (int h = 0; h < n; h++) llaveDe[h] = indiceNuevo(pose.llaves[h]);
        int[] padres = null;
        if (pose.padres != null) {
            padres = new int[n];
            for (int h = 0; h < n; h++) {
                String p = pose.padres[h];
                Integer i = p == null ? null : indices.get(p);
                padres[h] = p == null ? -1 : i == null ? -2 : i;
            }
        }
        Esquema e = esquemas.isEmpty() ? null : esquemas.get(esquemas.size() - 1);
        if (e == null || !Arrays.equals(e.llaveDe, llaveDe) || !Arrays.equals(e.padres, padres)) {
            e = new Esquema(llaveDe, padres, llaves.size());
        }
        esquemas.add(e);
        // un cuadro igual al anterior (entidad quieta) comparte su arreglo
        float[] v = Arrays.copyOf(pose.trs, n * 9);
        float[] antes = datos.isEmpty() ? null : datos.get(datos.size() - 1);
        datos.add(Arrays.equals(antes, v) ? antes : v);
    }

    private int indiceNuevo(String llave) {
        Integer i = indices.get(llave);
        if (i == null) {
            i = llaves.size();
            llaves.add(llave);
            indices.put(llave, i);
        }
        return i;
    }

    public int cuadros() {
        return datos.size();
    }

    /** Índice de la llave en la tabla de la pista; -1 si no está (o es null). */
    public int indiceDe(String path) {
        Integer i = path == null ? null : indices.get(path);
        return i == null ? -1 : i;
    }

    private int hueco(int f, int k) {
        if (k < 0) return -1;
        int[] huecoDe = esquemas.get(f).huecoDe;
        return k < huecoDe.length ? huecoDe[k] : -1;
    }

    public boolean presente(int f, int k) {
        return hueco(f, k) >= 0;
    }

    /** Copia los 9 valores TRS de la llave k en el cuadro f. */
    public void leer(int f, int k, float[] buf) {
        System.arraycopy(datos.get(f), hueco(f, k) * 9, buf, 0, 9);
    }

    /**
     * Índice del padre grabado de k en el cuadro f: -1 raíz, -2 padre nombrado que no está en la
     * tabla, -3 cuadro sin padres (o k ausente).
     */
    public int padre(int f, int k) {
        int h = hueco(f, k);
        int[] padres = esquemas.get(f).padres;
        return h < 0 || padres == null ? -3 : padres[h];
    }

    /** Suelta los cuadros guardados. */
    public void limpiar() {
        datos = new ArrayList<>();
        esquemas = new ArrayList<>();
        llaves.clear();
        indices.clear();
    }
}
