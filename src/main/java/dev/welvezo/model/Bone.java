package dev.welvezo.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Hueso del modelo: TRS local respecto a su padre (matriz T·Rz·Ry·Rx·S), sus cubos en espacio
 * del hueso y sus hijos en orden.
 */
public class Bone {
    public final String name;
    /** Llave única del hueso; la misma que usa {@link Pose#llaves}. Puede ser null. */
    public String path;
    /** null = padre estructural, "" = raíz, otro = llave del ancestro del que cuelga la pose. */
    public String padrePose;
    /** El hueso tiene geometría en este cuadro. */
    public boolean dibuja;
    /** Objeto de origen (una ModelPart o el nodo de la pila). */
    public Object identity;
    public float x, y, z;
    /** Radianes. */
    public float xRot, yRot, zRot;
    public float xScale = 1f, yScale = 1f, zScale = 1f;
    /** Escala uniforme del joint propio: los cubos están en 16·u·J⁻¹·v. */
    public float u = 1f;
    /** Escala uniforme del joint del padre: traslación del base = traslación de la pista × uPadre. */
    public float uPadre = 1f;
    public boolean isRotationHelper;
    public final List<Cube> cubes = new ArrayList<>();
    public final List<Bone> children = new ArrayList<>();

    public Bone(String name) {
        this.name = name;
    }

    public void addChild(Bone hijo) {
        children.add(hijo);
    }
}
