package dev.welvezo.model;

import java.util.HashSet;
import java.util.Set;

/** Un cuadro de la pose: 9 valores TRS por hueso, en preorden. */
public class Pose {
    /** Llaves de los huesos; los padres antes que los hijos. */
    public final String[] llaves;
    /** x, y, z, xRot, yRot, zRot, xScale, yScale, zScale por hueso; el hueso b empieza en b·9. */
    public final float[] trs;
    /** Llaves con geometría en este cuadro. */
    public Set<String> dibujan = new HashSet<>();
    /** Llave del padre de cada hueso (null = raíz), paralelo a {@link #llaves}; puede faltar. */
    public String[] padres;
    /** Overlay empaquetado {@code u | v << 16}; -1 = ninguno. */
    public int overlay = -1;

    public Pose(String[] llaves, float[] trs) {
        this.llaves = llaves;
        this.trs = trs;
    }

    public int huesos() {
        return llaves.length;
    }
}
