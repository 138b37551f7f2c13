package dev.welvezo.client;

import dev.welvezo.capture.PoseTree;

import java.lang.reflect.Field;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Banco de medicion: acumula, por tipo de mob, medidas del arbol de pose capturado (cizalla, escala, identidad,
 * tamano, operaciones) y la comparacion de vertices del centinela.
 */
public final class MedidasBanco {

    /** Umbral de cizalla: por encima, los ejes se consideran no ortogonales. */
    private static final float UMBRAL_CIZALLA = 1.0e-3f;

    /** Umbral para decir que un nodo escala algo a cero. */
    private static final float UMBRAL_ESCALA = 1.0e-3f;

    /** Acumulado de UN tipo, a traves de todos los cuadros medidos. */
    private static final class PorTipo {
        String sistema;
        int cuadros;
        // --- acumulados por nodo ---
        long nodos;
        float cizallaLocal;
        float cizallaGlobal;
        int nodosCizallaGlobal;
        int nodosCizallaLocal;
        int escalaCero;

        // Identidad: por cada hueso de identidad cuenta [veces con vertices propios, veces sin ellos].
        final Map<Object, int[]> dibuja = new IdentityHashMap<>();
        int nodosConVertices;
        int vertices;
        int verticesEnRaiz;
        int maxVerticesNodo;
        int conNombre;
        int conEtiqueta;
        // --- profundidad y operaciones del ultimo cuadro ---
        int profundidad;
        int mulPose;
        int escalas;
        int traslados;
        // --- campos del modelo y matriz de dibujo distinta de la final ---
        String campos;
        int dibujoDistinto;
        float dibujoDifMax;
        // --- centinela ---
        int sensorComparados;
        int sensorSinLectura;
        int sensorOtraCantidad;
        int sensorDistintos;
        float sensorDifMax;
        int sensorVerticesJuego;
        int sensorVerticesWelvezo;
        float sensorFraccionDistinta;
    }

    // Solo se accede desde metodos synchronized.
    private static final Map<String, PorTipo> TIPOS = new LinkedHashMap<>();

    /** Distancia bajo la cual dos vertices se consideran el mismo. */
    private static final float UMBRAL_DIFERENCIA = 1.0e-3f;

    private MedidasBanco() {}

    /**
     * Mide el arbol recien reconstruido: cuantos nodos, cuanta cizalla, si algun nodo colapsa la escala, y que hueso
     * dibuja cada vertice.
     */
    public static synchronized void medir(String tipo, Object renderer, Object modelo, PoseTree tree) {
        // LinkedHashMap keeps the summary in the order types were first seen.
        PorTipo m = TIPOS.computeIfAbsent(tipo, t -> new PorTipo());
        // Taken from the first call only, and renderer must not be null.
        if (m.sistema == null) {
            m.sistema = cadena(renderer) + (modelo != null ? " | " + cadena(modelo) : "");
        }
        m.cuadros++;
        // Set once, from the first call that has a model.
        if (m.campos == null && modelo != null) {
            m.campos = camposDe(modelo);
        }
        // Los contadores de tamano y operaciones son del cuadro actual; el resto se acumula.
        m.maxVerticesNodo = 0;
        m.verticesEnRaiz = 0;
        m.vertices = 0;
        m.nodosConVertices = 0;
        m.traslados = 0;
        m.escalas = 0;
        m.mulPose = 0;
        m.profundidad = 0;
        m.conEtiqueta = 0;
        m.conNombre = 0;
        // Root vertices are those drawn with no pose pushed, reported as vertices_sin_push. The
        // root itself is never counted among the nodes, because the traversal starts at its
        // children.
        m.verticesEnRaiz = tree.root().vertices.size();
        recorrer(tree.root(), m);
    }

    private static void recorrer(PoseTree.Node padre, PorTipo m) {
        for (PoseTree.Node n : padre.children) {
            m.nodos++;
            if (!n.vertices.isEmpty()) {
                m.nodosConVertices++;
            }
            m.vertices += n.vertices.size();
            m.maxVerticesNodo = Math.max(m.maxVerticesNodo, n.vertices.size());
            if (n.name != null) {
                m.conNombre++;
            }
            if (n.etiqueta != null) {
                m.conEtiqueta++;
            }
            m.profundidad = Math.max(m.profundidad, n.depth);
            m.mulPose += n.nMulPose;
            m.escalas += n.nScale;
            m.traslados += n.nTranslate;
            // Diferencia maxima entre la matriz con la que se dibujo el nodo y su matriz final.
            if (n.dibujo != null && n.cerrado) {
                float dif = 0f;
                // Each of the 16 entries is visited by column and row, for example i = 6 gives
                // column 1, row 2.
                for (int i = 0; i < 16; i++) {
                    int col = i / 4;
                    int fil = i % 4;
                    dif = Math.max(dif, Math.abs(n.dibujo.get(col, fil) - n.world.get(col, fil)));
                }
                if (dif > 1.0e-4f) {
                    m.dibujoDistinto++;
                }
                m.dibujoDifMax = Math.max(m.dibujoDifMax, dif);
            }
            // Cizalla GLOBAL: la de la matriz del nodo respecto del mundo.
            Matrix4f jGlobal = n.joint();
            // Only the upper-left 3x3 is kept, so translation never counts as shear.
            float cGlob = cizalla(new Matrix3f().set(jGlobal));
            m.cizallaGlobal = Math.max(m.cizallaGlobal, cGlob);
            if (cGlob > UMBRAL_CIZALLA) {
                m.nodosCizallaGlobal++;
            }
            // Cizalla LOCAL: la de la matriz del nodo respecto de su padre.
            if (padre.parent != null) {
                Matrix4f jPadre = padre.joint();
                // Si el padre es degenerado, invertirlo solo ensucia la medicion con NaN.
                if (Math.abs(jPadre.determinant3x3()) > 1.0e-12f) {
                    // JOML's invert() works in place, so the parent is copied first to leave its
                    // joint untouched. Local equals inverse(parent) times global, so the parent's
                    // own shear does not count again.
                    float cLoc = cizalla(new Matrix3f().set(new Matrix4f(jPadre).invert().mul(jGlobal)));
                    m.cizallaLocal = Math.max(m.cizallaLocal, cLoc);
                    if (cLoc > UMBRAL_CIZALLA) {
                        m.nodosCizallaLocal++;
                    }
                }
            }
            // Nodos con algun eje escalado a (casi) cero.
            Vector3f ejes = new Vector3f();
            // The scale is the length of each column, so a single collapsed axis is enough to flag
            // the node.
            new Matrix3f().set(jGlobal).getScale(ejes);
            if (Math.min(ejes.x, Math.min(ejes.y, ejes.z)) < UMBRAL_ESCALA) {
                m.escalaCero++;
            }
            // Identidad: por hueso de origen, si en este cuadro dibujo vertices propios o no.
            if (n.source != null) {
                int[] sv = m.dibuja.computeIfAbsent(n.source, k -> new int[2]);
                // Slot 0 counts frames where the bone drew its own vertices and slot 1 frames
                // where it drew none. A bone with both above zero counts as one that hides in the
                // summary.
                sv[propios(n) > 0 ? 0 : 1]++;
            }
            recorrer(n, m);
        }
    }

    /**
     * Centinela: compara, uno a uno, los vertices leidos del juego con los calculados por welvezo.
     */
    public static synchronized void compararSensor(String tipo, List<Vector3f> juego, List<Vector3f> welvezo) {
        PorTipo m = TIPOS.computeIfAbsent(tipo, t -> new PorTipo());
        if (juego == null) {
            m.sensorSinLectura++;
            return;
        }
        m.sensorComparados++;
        // Both sizes are recorded before the size check and overwritten on each call, so they
        // describe only the last comparison. welvezo must not be null.
        m.sensorVerticesJuego = juego.size();
        m.sensorVerticesWelvezo = welvezo.size();
        if (juego.size() != welvezo.size()) {
            m.sensorOtraCantidad++;
            return;
        }
        float dif = 0f;
        // Vertices que se desplazaron mas que el umbral.
        int movidos = 0;
        for (int i = 0; i < juego.size(); i++) {
            float d = juego.get(i).distance(welvezo.get(i));
            dif = Math.max(dif, d);
            if (d > UMBRAL_DIFERENCIA) {
                movidos++;
            }
        }
        // Two empty lists count as compared but skip the fraction, which avoids dividing by zero.
        if (!juego.isEmpty()) {
            // This keeps the worst fraction seen, for example 3 moved of 200 gives 0.015.
            m.sensorFraccionDistinta = Math.max(m.sensorFraccionDistinta, (float) movidos / juego.size());
        }
        if (dif > UMBRAL_DIFERENCIA) {
            m.sensorDistintos++;
        }
        m.sensorDifMax = Math.max(m.sensorDifMax, dif);
    }

    /** Vertices del nodo mas los de sus hijos que no tienen identidad propia. */
    private static int propios(PoseTree.Node nodo) {
        // Children with their own source are left out, so each vertex is credited to exactly one
        // identity.
        int n = nodo.vertices.size();
        for (PoseTree.Node hijo : nodo.children) {
            if (hijo.source == null) {
                n += propios(hijo); // un hijo con identidad tiene su propia geometria
            }
        }
        return n;
    }

    /**
     * Mayor coseno (en valor absoluto) entre los ejes de la base: 0 si son ortogonales, 1 si dos son paralelos.
     */
    private static float cizalla(Matrix3f m) {
        // JOML's mCR naming makes each vector a column, which is the image of one basis axis.
        Vector3f ejeX = new Vector3f(m.m00, m.m01, m.m02);
        Vector3f ejeY = new Vector3f(m.m10, m.m11, m.m12);
        Vector3f ejeZ = new Vector3f(m.m20, m.m21, m.m22);
        float e = 0f;
        // For axes (1,0,0) and (1,1,0) the cosine is 1/sqrt(2), about 0.707, far above
        // UMBRAL_CIZALLA.
        e = Math.max(e, coseno(ejeX, ejeY));
        e = Math.max(e, coseno(ejeX, ejeZ));
        e = Math.max(e, coseno(ejeY, ejeZ));
        return e;
    }

    /**
     * Coseno absoluto entre dos ejes.
     *
     * <p>
     * Un eje degenerado (alguna escala en cero) devuelve 0: no es una base y no hay cizalla que contar ahi.
     */
    private static float coseno(Vector3f a, Vector3f b) {
        float la = a.length();
        float lb = b.length();
        if (la < UMBRAL_EJE || lb < UMBRAL_EJE) {
            return 0f;
        }
        return Math.abs(a.dot(b)) / (la * lb);
    }

    /** Longitud bajo la cual un eje se considera degenerado. */
    private static final float UMBRAL_EJE = 1e-4f;

    private static String camposDe(Object modelo) {
        Set<String> tipos = new TreeSet<>();
        // The walk goes up the hierarchy without Object. The TreeSet sorts and drops duplicate
        // field types.
        for (Class<?> c = modelo.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                Class<?> t = f.getType();
                if (!t.isPrimitive() && !t.getName().startsWith("java.")) {
                    tipos.add(t.getName());
                }
            }
        }
        return String.join(", ", tipos);
    }

    private static String cadena(Object o) {
        StringBuilder sb = new StringBuilder();
        // The result reads from subclass to superclass, such as "A < B < C".
        for (Class<?> c = o.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            if (sb.length() > 0) {
                sb.append(" < ");
            }
            sb.append(c.getName());
        }
        return sb.toString();
    }

    public static synchronized Map<String, Object> resumen() {
        Map<String, Object> out = new LinkedHashMap<>();
        for (var entrada : TIPOS.entrySet()) {
            PorTipo m = entrada.getValue();
            int seEsconden = 0;
            for (int[] sv : m.dibuja.values()) {
                if (sv[0] > 0 && sv[1] > 0) {
                    seEsconden++;
                }
            }
            Map<String, Object> r = new LinkedHashMap<>();
            r.put("sistema", m.sistema);
            r.put("cuadros", m.cuadros);
            // Integer division truncates, and the zero check covers a type that only came through
            // compararSensor.
            r.put("nodos_por_cuadro", m.cuadros == 0 ? 0L : m.nodos / m.cuadros);
            r.put("cizalla_local_max", m.cizallaLocal);
            r.put("nodos_cizalla_local", m.nodosCizallaLocal);
            r.put("cizalla_global_max", m.cizallaGlobal);
            r.put("nodos_cizalla_global", m.nodosCizallaGlobal);
            r.put("nodos_escala_cero", m.escalaCero);
            r.put("huesos_que_se_esconden", seEsconden);
            r.put("huesos_con_identidad", m.dibuja.size());
            r.put("nodos_con_vertices", m.nodosConVertices);
            r.put("vertices", m.vertices);
            r.put("vertices_sin_push", m.verticesEnRaiz);
            r.put("max_vertices_un_nodo", m.maxVerticesNodo);
            r.put("nodos_con_nombre_modelpart", m.conNombre);
            r.put("nodos_geckolib", m.conEtiqueta);
            r.put("profundidad", m.profundidad);
            // The array order is rotations, scales, then translations.
            r.put("ops_rotar_escalar_trasladar", new int[] {
                    m.mulPose, m.escalas, m.traslados
            });
            r.put("campos_del_modelo", m.campos);
            r.put("nodos_dibujo_distinto_de_final", m.dibujoDistinto);
            r.put("dibujo_dif_max", m.dibujoDifMax);
            // The order is compared, no reading, different count, different, max difference, game
            // vertices, welvezo vertices, then max moved fraction.
            r.put("sensor", new Object[] {
                    m.sensorComparados, m.sensorSinLectura, m.sensorOtraCantidad, m.sensorDistintos, m.sensorDifMax,
                    m.sensorVerticesJuego, m.sensorVerticesWelvezo, m.sensorFraccionDistinta
            });
            out.put(entrada.getKey(), r);
        }
        return out;
    }
}
