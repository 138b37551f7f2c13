package dev.welvezo.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/** Rig capturado de un mob: piezas con materiales y árboles de huesos. */
public class MobModel {
    public enum Source {
        /** Vértices capturados del renderer, ya en el espacio del mundo. */
        VERTEX_CAPTURE,
        /** Leído de las ModelPart (espacio de ModelPart: girado 180° en Z). */
        MODEL_PART
    }

    public final String entityId;
    public final Source source;
    public final List<Piece> pieces = new ArrayList<>();
    public final List<String> warnings = new ArrayList<>();

    public MobModel(String entityId, Source source) {
        this.entityId = entityId;
        this.source = source;
    }

    public void warn(String aviso) {
        warnings.add(aviso);
    }

    /** Huesos de todas las piezas, contando los descendientes. */
    public int totalBones() {
        int n = 0;
        for (Piece p : pieces) for (Bone r : p.roots) n += contar(r);
        return n;
    }

    private static int contar(Bone b) {
        int n = 1;
        for (Bone c : b.children) n += contar(c);
        return n;
    }

    /**
     * Modelo nuevo con todo lo de este más la geometría de {@code otra} para las llaves que faltan
     * en {@code llavesBase} o que están pero sin cubos. Ni este modelo ni {@code otra} cambian:
     * los huesos se copian y los cubos que se pasan se copian también.
     */
    public MobModel unidaCon(MobModel otra, Set<String> llavesBase, Set<String> llavesConCubos) {
        MobModel out = new MobModel(entityId, source);
        out.warnings.addAll(warnings);
        Map<String, Bone> porLlave = new HashMap<>();
        Map<Bone, Piece> piezaDe = new IdentityHashMap<>();
        for (Piece p : pieces) {
            Piece q = new Piece(p.name);
            q.texture = p.texture;
            q.emissive = p.emissive;
            q.materials.addAll(p.materials);
            for (Bone r : p.roots) q.roots.add(copia(r, q, porLlave, piezaDe));
            out.pieces.add(q);
        }
        for (Piece p : otra.pieces) {
            for (Bone r : p.roots) unir(r, null, p, out, porLlave, piezaDe, llavesBase, llavesConCubos);
        }
        return out;
    }

    /** Recorre un hueso de {@code otra} (preorden: el padre nuevo ya está puesto cuando llega el hijo). */
    private static void unir(Bone b, String padre, Piece origen, MobModel out, Map<String, Bone> porLlave,
                             Map<Bone, Piece> piezaDe, Set<String> llavesBase, Set<String> llavesConCubos) {
        if (!llavesBase.contains(b.path)) {
            // hueso nuevo: cuelga del hueso con la llave de su padre, o es raíz de la pieza
            Bone arriba = padre == null ? null : porLlave.get(padre);
            Piece pieza = arriba != null ? piezaDe.get(arriba) : piezaLlamada(out, origen);
            Bone nuevo = sinHijos(b);
            for (Cube c : b.cubes) nuevo.cubes.add(pasar(c, origen, pieza, 1f));
            if (arriba != null) arriba.addChild(nuevo);
            else pieza.roots.add(nuevo);
            porLlave.putIfAbsent(b.path, nuevo);
            piezaDe.put(nuevo, pieza);
        } else if (!llavesConCubos.contains(b.path) && !b.cubes.isEmpty()) {
            // el base lo trae sin cubos: recibe los de otra, llevados a su u
            Bone destino = porLlave.get(b.path);
            if (destino != null && destino.cubes.isEmpty()) {
                Piece pieza = piezaDe.get(destino);
                for (Cube c : b.cubes) destino.cubes.add(pasar(c, origen, pieza, destino.u / b.u));
            }
        }
        for (Bone c : b.children) unir(c, b.path, origen, out, porLlave, piezaDe, llavesBase, llavesConCubos);
    }

    /** La pieza de {@code out} con el nombre de {@code origen}; si no hay, una nueva vacía. */
    private static Piece piezaLlamada(MobModel out, Piece origen) {
        for (Piece p : out.pieces) if (Objects.equals(p.name, origen.name)) return p;
        Piece p = new Piece(origen.name);
        p.texture = origen.texture;
        p.emissive = origen.emissive;
        out.pieces.add(p);
        return p;
    }

    /**
     * Copia del cubo con su material llevado a la pieza destino (mismo nombre corto, lo que sigue
     * al primer '_', y misma textura; si no está, se agrega) y escalado por {@code escala}.
     */
    private static Cube pasar(Cube c, Piece origen, Piece destino, float escala) {
        Material m = origen.materials.get(c.material);
        String corto = m.name.substring(m.name.indexOf('_') + 1);
        int mi = -1;
        for (int i = 0; i < destino.materials.size() && mi < 0; i++) {
            Material d = destino.materials.get(i);
            if (d.name.substring(d.name.indexOf('_') + 1).equals(corto) && Objects.equals(d.texture, m.texture)) mi = i;
        }
        if (mi < 0) {
            mi = destino.materials.size();
            Material nuevo = new Material(mi + "_" + corto, m.texture, m.emissive);
            nuevo.glint = m.glint;
            nuevo.layer = m.layer;
            destino.materials.add(nuevo);
        }
        Cube out = new Cube(c.faces.length);
        out.material = mi;
        out.minX = c.minX * escala;
        out.minY = c.minY * escala;
        out.minZ = c.minZ * escala;
        out.maxX = c.maxX * escala;
        out.maxY = c.maxY * escala;
        out.maxZ = c.maxZ * escala;
        for (int f = 0; f < c.faces.length; f++) {
            Cube.Face a = c.faces[f], b = out.faces[f];
            for (int i = 0; i < a.pos.length; i++) b.pos[i] = a.pos[i] * escala;
            System.arraycopy(a.uv, 0, b.uv, 0, a.uv.length);
            System.arraycopy(a.color, 0, b.color, 0, a.color.length);
            b.nx = a.nx;
            b.ny = a.ny;
            b.nz = a.nz;
        }
        return out;
    }

    /** Copia profunda del árbol (los cubos se comparten: no se modifican). */
    private static Bone copia(Bone b, Piece pieza, Map<String, Bone> porLlave, Map<Bone, Piece> piezaDe) {
        Bone c = sinHijos(b);
        c.cubes.addAll(b.cubes);
        porLlave.putIfAbsent(b.path, c);
        piezaDe.put(c, pieza);
        for (Bone h : b.children) c.addChild(copia(h, pieza, porLlave, piezaDe));
        return c;
    }

    /** Copia de los campos del hueso, sin cubos ni hijos. */
    private static Bone sinHijos(Bone b) {
        Bone c = new Bone(b.name);
        c.path = b.path;
        c.padrePose = b.padrePose;
        c.dibuja = b.dibuja;
        c.identity = b.identity;
        c.x = b.x;
        c.y = b.y;
        c.z = b.z;
        c.xRot = b.xRot;
        c.yRot = b.yRot;
        c.zRot = b.zRot;
        c.xScale = b.xScale;
        c.yScale = b.yScale;
        c.zScale = b.zScale;
        c.u = b.u;
        c.uPadre = b.uPadre;
        c.isRotationHelper = b.isRotationHelper;
        return c;
    }

    public static class Piece {
        public final String name;
        public String texture;
        public boolean emissive;
        public final List<Material> materials = new ArrayList<>();
        public final List<Bone> roots = new ArrayList<>();

        public Piece(String name) {
            this.name = name;
        }
    }

    public static class Material {
        /** {@code "<índice>_<nombre corto del pase>"} en las capturas. */
        public final String name;
        public String texture;
        public final boolean emissive;
        public boolean glint;
        /** "cuerpo", "armadura" u "objetos". */
        public String layer = "cuerpo";

        public Material(String name, String texture, boolean emissive) {
            this.name = name;
            this.texture = texture;
            this.emissive = emissive;
        }
    }
}
