package dev.welvezo.capture;

import dev.welvezo.WelveZo;
import dev.welvezo.model.Bone;
import dev.welvezo.model.Cube;
import dev.welvezo.model.MobModel;
import dev.welvezo.model.Pose;

import java.util.List;

import net.minecraft.client.renderer.RenderType;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Turns a captured {@link PoseTree} + {@link CaptureBuffers} into a {@link MobModel} or a {@link Pose}:
 * one material per RenderType, and the pose tree's nodes converted into WelveZo's {@link Bone} hierarchy.
 * Named parts keep their names; anonymous ones get their label or an auto-numbered {@code bone_N}.
 */
public final class CaptureExtractor {
    /** WelveZo works in pixels (1 block = 16 px); render coordinates are in blocks. */
    private static final float PIXELS_PER_METER = 16f;

    private CaptureExtractor() {}

    /**
     * @param tree la pila capturada
     * @param buffers los vértices capturados
     * @param cubeNodesPerCube si es true, los nodos anónimos que solo traen vértices se funden en su
     *                         padre (ver {@link #collapseCubeNodes})
     */
    public static MobModel build(String entityId, PoseTree tree, CaptureBuffers buffers, boolean cubeNodesPerCube) {
        MobModel model = new MobModel(entityId, MobModel.Source.VERTEX_CAPTURE);
        // With no vertices, the model is returned with only this warning and no pieces.
        if (buffers.totalVertices() == 0) {
            model.warn("el renderer no emitio ningun vertice: puede que el mob "
                    + "sea invisible en este estado, o que dibuje por otra via");
            return model;
        }

        // Una sola pieza con todos los materiales del mob (uno por RenderType).
        preparar(tree, cubeNodesPerCube);
        MobModel.Piece piece = new MobModel.Piece("mob");
        java.util.Map<RenderType, Integer> matIndex = new java.util.HashMap<>();
        // Each material's index is its position in piece.materials. The index prefix keeps names
        // distinct even when two RenderTypes share a short name.
        for (RenderType type : pasesDelMob(buffers, true)) {
            matIndex.put(type, piece.materials.size());
            boolean glint = shortName(type).contains("glint");
            MobModel.Material material = new MobModel.Material(
                    piece.materials.size() + "_" + shortName(type), textureOf(type),
                    looksEmissive(type) && !glint);
            material.glint = glint;
            material.layer = layerOf(shortName(type), textureOf(type));
            piece.materials.add(material);
        }
        piece.roots.addAll(raices(tree, matIndex, false, null));
        // A piece with no bones or no materials is not added, which triggers the warning below.
        if (piece.roots.isEmpty() || piece.materials.isEmpty()) {
            // no hay nada que pintar
        } else {
            model.pieces.add(piece);
        }
        if (model.pieces.isEmpty()) {
            model.warn("se capturaron vertices pero no se pudo armar ninguna pieza");
        }
        return model;
    }

    /**
     * Convierte la pose capturada en llaves, transformaciones y padres por hueso, sin geometría.
     */
    public static Pose buildPose(PoseTree tree, CaptureBuffers buffers, boolean cubeNodesPerCube) {
        return buildPose(tree, buffers, cubeNodesPerCube, null);
    }

    /** Caras de un hueso en pose: su matriz de mundo y sus vértices en bruto. */
    public record Caras(org.joml.Matrix4f joint, java.util.List<PoseTree.Vertex> vertices) {}

    public static Pose buildPose(PoseTree tree, CaptureBuffers buffers, boolean cubeNodesPerCube,
                                 java.util.Map<String, Caras> caras) {
        preparar(tree, cubeNodesPerCube);
        java.util.Map<RenderType, Integer> matIndex = new java.util.HashMap<>();
        int i = 0;
        // Indices follow the pasesDelMob order, the same loop build uses, so for the same buffers
        // they match build's material indices.
        for (RenderType type : pasesDelMob(buffers, false)) matIndex.put(type, i++);
        java.util.List<Bone> roots = raices(tree, matIndex, true, caras);
        java.util.List<String> llaves = new java.util.ArrayList<>();
        java.util.List<float[]> trs = new java.util.ArrayList<>();
        // solo las piezas que se dibujan (tienen caras)
        java.util.Set<String> dibujan = new java.util.HashSet<>();
        java.util.List<String> padres = new java.util.ArrayList<>();
        for (Bone r : roots) recolectar(r, null, llaves, trs, dibujan, padres);
        // The pose is flattened to 9 floats per bone in pre-order: x, y, z, xRot, yRot, zRot,
        // xScale, yScale, zScale. Bone b starts at b * 9, so the third bone starts at 18.
        float[] plano = new float[trs.size() * 9];
        for (int b = 0; b < trs.size(); b++) {
            System.arraycopy(trs.get(b), 0, plano, b * 9, 9);
        }
        Pose pose = new Pose(llaves.toArray(new String[0]), plano);
        pose.dibujan = dibujan;
        pose.padres = padres.toArray(new String[0]);
        pose.overlay = overlayDelMob(tree.root(), matIndex.keySet());
        return pose;
    }

    /** El overlay del mob: primer índice (≥0) de un vértice cuyo pase pertenece a sus materiales. */
    private static int overlayDelMob(PoseTree.Node n, java.util.Set<RenderType> pases) {
        for (PoseTree.Vertex v : n.vertices) {
            // A node's own vertices are checked before its children's. The result is -1 when no
            // vertex of a mob pass carries an overlay.
            if (v.overlay >= 0 && pases.contains(v.pass)) return v.overlay;
        }
        for (PoseTree.Node c : n.children) {
            int o = overlayDelMob(c, pases);
            if (o >= 0) return o;
        }
        return -1;
    }

    private static void recolectar(Bone b, String padre, java.util.List<String> llaves,
                                   java.util.List<float[]> trs, java.util.Set<String> dibujan,
                                   java.util.List<String> padres) {
        llaves.add(b.path);
        // A null padrePose uses the structural parent path, "" becomes null (the root), and any
        // other value is used as given.
        padres.add(b.padrePose == null ? padre : (b.padrePose.isEmpty() ? null : b.padrePose));
        if (b.dibuja) dibujan.add(b.path);
        trs.add(new float[] {
                b.x, b.y, b.z, b.xRot, b.yRot, b.zRot, b.xScale, b.yScale, b.zScale});
        for (Bone c : b.children) recolectar(c, b.path, llaves, trs, dibujan, padres);
    }

    /**
     * Firma barata del modelo capturado: llaves de la pose, pases con su número de vértices y,
     * por cara, UV, color y largos desde el primer vértice.
     */
    public static long firma(String entityId, Pose pose, PoseTree tree, CaptureBuffers buffers) {
        long h = mezclar(1125899906842597L, entityId.hashCode());
        for (String llave : pose.llaves) h = mezclar(h, llave.hashCode());
        for (java.util.Map.Entry<RenderType, VertexSink> e : buffers.passes().entrySet()) {
            h = mezclar(h, String.valueOf(e.getKey()).hashCode());
            h = mezclar(h, e.getValue().count());
        }
        java.util.List<PoseTree.Node> pila = new java.util.ArrayList<>();
        pila.add(tree.root());
        while (!pila.isEmpty()) {
            PoseTree.Node n = pila.remove(pila.size() - 1);
            java.util.List<PoseTree.Vertex> vs = n.vertices;
            // Only complete groups of four are hashed, so up to three trailing vertices are
            // ignored. Positions enter only as lengths from the first vertex, so moving the whole
            // model leaves the signature unchanged.
            for (int f = 0; f + 3 < vs.size(); f += 4) {  // caras de 4 vértices
                PoseTree.Vertex a = vs.get(f);
                for (int k = 0; k < 4; k++) {
                    PoseTree.Vertex v = vs.get(f + k);
                    h = mezclar(h, cuantizar(v.u));
                    h = mezclar(h, cuantizar(v.v));
                    h = mezclar(h, v.argb);
                    if (k > 0) h = mezclar(h, cuantizar((float) Math.sqrt(
                            (v.x - a.x) * (v.x - a.x) + (v.y - a.y) * (v.y - a.y) + (v.z - a.z) * (v.z - a.z))));
                }
            }
            pila.addAll(n.children);
        }
        return h;
    }

    // redondea a 1/4096
    private static int cuantizar(float v) { return Math.round(v * 4096f); }

    /**
     * The value is xored in, multiplied by a fixed odd 64-bit constant, and the high bits are
     * folded down with a 29-bit shift.
     */
    private static long mezclar(long h, long v) {
        h ^= v;
        h *= -7046029254386353131L;
        return h ^ (h >>> 29);
    }

    /** Expone {@link #preparar} fuera de la clase. */
    public static void prepararArbol(PoseTree tree, boolean cubeNodesPerCube) {
        preparar(tree, cubeNodesPerCube);
    }

    private static void preparar(PoseTree tree, boolean cubeNodesPerCube) {
        // With new keys a tree is prepared only once, so its nodes are not folded twice. With old
        // keys every call folds again and measures the subtree counts again.
        if (tree.preparado && !LLAVES_VIEJAS) return;
        tree.preparado = true;
        if (cubeNodesPerCube) collapseCubeNodes(tree.root());
        // el camino viejo necesita los conteos de todo el árbol: medidos una vez acá
        if (LLAVES_VIEJAS) medirSubarboles(tree.root());
    }

    /** Propiedad de sistema que vuelve al esquema viejo de llaves (por conteos del subárbol). */
    static final boolean LLAVES_VIEJAS = Boolean.getBoolean("welvezo.captura.llavesViejas");

    public static boolean llavesViejas() { return LLAVES_VIEJAS; }

    /** Número por identidad de cada source, para distinguir partes con la misma etiqueta. */
    private static final java.util.Map<Object, Integer> IDS = new java.util.IdentityHashMap<>();

    /**
     * Ids start at 1 and are given out in first-seen order. The map is static and only grows here,
     * so a source keeps its id across captures.
     */
    private static int idDe(Object o) {
        Integer i = IDS.get(o);
        if (i == null) { i = IDS.size() + 1; IDS.put(o, i); }
        return i;
    }

    /**
     * La llave del hueso: su nombre, su etiqueta con el id del source, una firma de sus UV o,
     * si no tiene nada de eso, un contador de anónimos bajo el padre.
     */
    private static String rutaDe(PoseTree.Node n, String padre, int[] anonimos) {
        // The key is chosen in this order: the explicit name, then the label plus the source id
        // (e.g. "parte~3"), then the UV signature, then a per-parent counter.
        if (n.name != null) return n.name;
        if (n.source != null) return (n.etiqueta != null ? n.etiqueta : "parte") + "~" + idDe(n.source);
        // Nodes with equal UVs get the same key, and unica then appends #2, #3.
        if (!n.vertices.isEmpty()) return padre + "/u" + Integer.toHexString(firmaUv(n));
        return padre + "/w" + (anonimos[0]++);
    }

    /**
     * Vertex hashes are summed, so the result does not depend on vertex order within the node. The
     * vertex count seeds the sum, and the 64-bit total is folded to 32 bits.
     */
    private static int firmaUv(PoseTree.Node n) {
        long h = n.vertices.size();
        for (PoseTree.Vertex v : n.vertices)
            h += mezclar(mezclar(String.valueOf(v.pass).hashCode(), cuantizar(v.u)), cuantizar(v.v));
        return (int) (h ^ (h >>> 32));
    }

    public static float[] verticesDelMob(PoseTree tree, CaptureBuffers buffers) {
        return verticesDelMob(tree, buffers, null);
    }

    public static float[] verticesDelMob(PoseTree tree, CaptureBuffers buffers,
                                         java.util.List<RenderType> etiquetas) {
        return verticesDelMob(tree, buffers, etiquetas, null);
    }

    /**
     * Posiciones de las caras con área de los pases del mob. Si {@code etiquetas} no es null recibe
     * el pase de cada vértice; si {@code uvs} no es null, {@code uvs[0]} recibe sus UV.
     */
    public static float[] verticesDelMob(PoseTree tree, CaptureBuffers buffers,
                                         java.util.List<RenderType> etiquetas, float[][] uvs) {
        float[] uv = new float[512];
        int nu = 0;
        java.util.Set<RenderType> pases = new java.util.HashSet<>(pasesDelMob(buffers, false));
        float[] out = new float[1024];
        int n = 0;
        java.util.List<PoseTree.Node> pila = new java.util.ArrayList<>();
        pila.add(tree.root());
        while (!pila.isEmpty()) {
            PoseTree.Node nodo = pila.remove(pila.size() - 1);
            java.util.Map<Object, java.util.List<PoseTree.Vertex>> porPase = new java.util.LinkedHashMap<>();
            for (PoseTree.Vertex v : nodo.vertices) {
                // Grouping per pass keeps each group in one primitive mode for enCuadrilateros,
                // and LinkedHashMap keeps first-seen order.
                if (pases.contains(v.pass))
                    porPase.computeIfAbsent(v.pass, k -> new java.util.ArrayList<>()).add(v);
            }
            for (java.util.List<PoseTree.Vertex> vs : porPase.values()) {
                for (PoseTree.Vertex v : carasConArea(vs)) {
                    // Both arrays double when full and are trimmed to their used length at the
                    // end.
                    if (n + 3 > out.length) out = java.util.Arrays.copyOf(out, out.length * 2);
                    out[n++] = v.x;
                    out[n++] = v.y;
                    out[n++] = v.z;
                    if (etiquetas != null) etiquetas.add((RenderType) v.pass);
                    if (uvs != null) {
                        if (nu + 2 > uv.length) uv = java.util.Arrays.copyOf(uv, uv.length * 2);
                        uv[nu++] = v.u;
                        uv[nu++] = v.v;
                    }
                }
            }
            pila.addAll(nodo.children);
        }
        // UV pairs line up with position triples: vertex i is at out[3i..3i+2] and at
        // uv[2i..2i+1].
        if (uvs != null) uvs[0] = java.util.Arrays.copyOf(uv, nu);
        return java.util.Arrays.copyOf(out, n);
    }

    /** Conteos del subárbol (vértices y nodos, incluido el propio) medidos una vez: la firma con
     *  la que el camino viejo nombra el hueso. */
    private static void medirSubarboles(PoseTree.Node n) {
        // Children are measured first so their totals can be summed. The counts include the node
        // itself.
        int verts = n.vertices.size();
        int nodos = 1;
        for (PoseTree.Node c : n.children) {
            medirSubarboles(c);
            verts += c.subVertices;
            nodos += c.subNodos;
        }
        n.subVertices = verts;
        n.subNodos = nodos;
    }

    private static String claveDeNodo(PoseTree.Node n) {
        // sin nombre, la firma de conteos nombra el hueso
        return n.name != null ? n.name : "v" + n.subVertices + "n" + n.subNodos;
    }

    /** Descripción de un pase: nombre corto, shader y textura. */
    public static String describirPase(RenderType type) {
        String shader = "?";
        try {
            // Any failure inside the accessors leaves the shader as "?".
            if (type instanceof dev.welvezo.mixin.AccesoRenderTypeCompuesto rt
                    && rt.welvezo$estado() instanceof dev.welvezo.mixin.AccesoEstadoCompuesto est
                    && est.welvezo$shader() instanceof dev.welvezo.mixin.AccesoShaderShard sh) {
                java.util.Optional<java.util.function.Supplier<net.minecraft.client.renderer.ShaderInstance>> sup = sh.welvezo$shader();
                if (sup.isPresent()) {
                    net.minecraft.client.renderer.ShaderInstance inst = sup.get().get();
                    shader = inst == null ? "null" : inst.getName();
                }
            }
        } catch (RuntimeException | LinkageError e) {
            // sin shader: queda "?"
        }
        return shortName(type) + "|" + shader + "|" + textureOf(type);
    }

    /** Total de vértices en los pases del mob. */
    public static int cuantosDelMob(CaptureBuffers buffers) {
        int n = 0;
        for (RenderType t : pasesDelMob(buffers, false)) {
            // pasesDelMob returns only keys of passes(), so this lookup always finds an entry.
            n += buffers.passes().get(t).count();
        }
        return n;
    }

    /** Los pases con geometría que son del mob (sin texto, correa ni líneas). */
    private static java.util.List<RenderType> pasesDelMob(CaptureBuffers buffers, boolean avisar) {
        java.util.List<RenderType> out = new java.util.ArrayList<>();
        for (java.util.Map.Entry<RenderType, VertexSink> e : buffers.passes().entrySet()) {
            RenderType type = e.getKey();
            if (e.getValue().count() == 0) continue;
            if (isNotTheMob(type)) {
                if (avisar) dev.welvezo.WelveZo.LOG.debug(
                        "pase descartado (no es el mob): {}", shortName(type));
                continue;
            }
            out.add(type);
        }
        return out;
    }

    /** Ruta asignada a cada nodo de pila durante la conversión en curso. */
    private static final java.util.Map<PoseTree.Node, String> RUTAS = new java.util.IdentityHashMap<>();

    private static java.util.List<Bone> raices(PoseTree tree,
            java.util.Map<RenderType, Integer> matIndex, boolean soloPose,
            java.util.Map<String, Caras> caras) {
        // RUTAS is static and shared by every call. It is emptied before and after each conversion
        // so paths from an earlier tree are not found here.
        RUTAS.clear();
        Counter counter = new Counter();
        java.util.List<Bone> out = new java.util.ArrayList<>();
        int rootIndex = 0;
        java.util.Map<String, Integer> usadas = new java.util.HashMap<>();
        int[] anonimos = new int[] {0};
        for (PoseTree.Node top : tree.root().children) {
            // With old keys roots are named by position: "0", "1", and so on. With new keys the
            // empty parent prefix gives keys such as "/w0".
            String ruta = Integer.toString(rootIndex++);
            // con llaves nuevas, las raíces se nombran y desduplican como las hijas
            if (!LLAVES_VIEJAS) ruta = unica(rutaDe(top, "", anonimos), usadas);
            Bone root = convert(top, matIndex, counter, ruta, soloPose, usadas, caras);
            if (root != null) out.add(root);
        }
        RUTAS.clear();
        return out;
    }

    /**
     * Folds anonymous leaf nodes that only carry vertices into their parent, when the parent
     * has no vertices of its own.
     */
    private static void collapseCubeNodes(PoseTree.Node root) {
        java.util.List<PoseTree.Node> cubes = new java.util.ArrayList<>();
        java.util.List<PoseTree.Node> stack = new java.util.ArrayList<>();
        stack.add(root);
        while (!stack.isEmpty()) {
            PoseTree.Node n = stack.remove(stack.size() - 1);
            for (PoseTree.Node c : n.children) {
                // con llaves nuevas, un nodo con source tiene identidad propia y no se funde
                boolean anonimo = c.name == null
                        && (LLAVES_VIEJAS || c.source == null);
                // The parent's vertices are read before any folding, so every qualifying leaf of a
                // vertex-less parent is folded together.
                if (anonimo
                        && c.children.isEmpty() && !c.vertices.isEmpty() && n.vertices.isEmpty()) {
                    cubes.add(c);
                }
                stack.add(c);
            }
        }
        // Folding happens after the scan so no child list is changed while it is being walked.
        for (PoseTree.Node c : cubes) {
            c.parent.vertices.addAll(c.vertices);
            c.parent.children.remove(c);
        }
    }

    /** Contador de los huesos que se nombran {@code bone_N}. */
    private static final class Counter { int n; }

    /** Rutas repetidas se numeran con {@code #n} a partir de la segunda. */
    private static String unica(String ruta, java.util.Map<String, Integer> usadas) {
        // The first "a" stays "a", the second becomes "a#2" and the third "a#3". With new keys
        // usadas spans the whole conversion, so repeats are counted across the tree, not only
        // among siblings.
        int veces = usadas.merge(ruta, 1, Integer::sum);
        return veces > 1 ? ruta + "#" + veces : ruta;
    }

    private static Bone convert(PoseTree.Node node, java.util.Map<RenderType, Integer> matIndex,
                                Counter counter, String path, boolean soloPose,
                                java.util.Map<String, Integer> usadas,
                                java.util.Map<String, Caras> recolector) {
        // The path is stored before the children are converted, so a descendant's search in RUTAS
        // finds every ancestor that has already been converted.
        RUTAS.put(node, path);
        // Group this node's vertices by material, ordered by material index.
        java.util.Map<Integer, java.util.List<PoseTree.Vertex>> byMat = new java.util.TreeMap<>();
        for (PoseTree.Vertex v : node.vertices) {
            Integer mi = matIndex.get(v.pass);
            // Vertices whose pass has no material index are left out.
            if (mi == null) continue;
            byMat.computeIfAbsent(mi, k -> new java.util.ArrayList<>()).add(v);
        }

        java.util.List<Bone> kids = new java.util.ArrayList<>();
        java.util.Map<String, Integer> repetidas = new java.util.HashMap<>();
        int[] anonimos = new int[] {0};
        for (PoseTree.Node child : node.children) {
            String ruta;
            if (LLAVES_VIEJAS) {
                // esquema viejo: clave por conteos, con sufijo #n entre hermanos repetidos
                String clave = claveDeNodo(child);
                // Old keys count repeats only within one set of siblings: two siblings keyed v24n3
                // become .../v24n3 and .../v24n3#2.
                int veces = repetidas.merge(clave, 1, Integer::sum);
                ruta = path + "/" + clave + (veces > 1 ? "#" + veces : "");
            } else {
                ruta = unica(rutaDe(child, path, anonimos), usadas);
            }
            Bone b = convert(child, matIndex, counter, ruta, soloPose, usadas, recolector);
            if (b != null) kids.add(b);
        }

        java.util.List<Cube> cubes = new java.util.ArrayList<>();
        int conGeometria = 0;   // materiales con caras
        org.joml.Matrix4f joint = LLAVES_VIEJAS ? null : node.joint();
        float u = LLAVES_VIEJAS ? 1f : uniforme(joint);
        // frame sin la escala uniforme del joint; con llaves viejas o det nulo, el frame del nodo
        org.joml.Matrix4f frame = soloPose ? null
                : (!LLAVES_VIEJAS && Math.abs(joint.determinant3x3()) > 1e-12f)
                        ? new org.joml.Matrix4f(joint).scale(1f / u)
                        : node.frame();
        java.util.List<PoseTree.Vertex> todas = recolector != null && joint != null
                ? new java.util.ArrayList<>() : null;
        for (java.util.Map.Entry<Integer, java.util.List<PoseTree.Vertex>> e : byMat.entrySet()) {
            java.util.List<PoseTree.Vertex> caras = carasConArea(e.getValue());
            if (caras.isEmpty()) continue;
            conGeometria++;
            if (todas != null) todas.addAll(caras);
            if (soloPose) continue;
            Cube c = toCube(caras, frame);
            c.material = e.getKey();
            cubes.add(c);
        }
        // solo las piezas con caras y joint invertible
        if (todas != null && !todas.isEmpty() && Math.abs(joint.determinant3x3()) > 1e-12f)
            recolector.put(path, new Caras(new org.joml.Matrix4f(joint), todas));

        // folding: skip pure pass-through nodes, but keep invisible named anchors (name != null)
        if (conGeometria == 0 && kids.isEmpty() && node.name == null) return null;

        // nombre: el del nodo, su etiqueta o bone_N
        String name = node.name != null ? node.name
                : (node.etiqueta != null && !LLAVES_VIEJAS) ? node.etiqueta
                : "bone_" + counter.n++;
        Bone bone = new Bone(name);
        bone.path = (LLAVES_VIEJAS && node.name != null) ? node.name : path;
        // identity is the source object when there is one, otherwise the stack node.
        bone.identity = node.source != null ? node.source : node;
        if (LLAVES_VIEJAS) {
            applyLocal(bone, node.local());
        } else {
            // transformación local respecto al joint del padre
            boolean raiz = node.parent == null || node.parent.parent == null;
            org.joml.Matrix4f jp = raiz ? new org.joml.Matrix4f() : node.parent.joint();
            if (soloPose && !raiz && dev.welvezo.model.Transforms.malCondicionada(jp)) {
                // padre mal condicionado: se cuelga del ancestro más cercano con joint limpio,
                // o de la raíz si no hay ninguno
                jp = new org.joml.Matrix4f();
                // An empty padrePose means the bone hangs from the root. recolectar turns it into
                // a null parent, while a null padrePose keeps the structural parent.
                bone.padrePose = "";   // "" = raíz
                // The search starts at the grandparent and stops before the tree root, whose
                // parent is null. Ancestors without an entry in RUTAS are skipped.
                for (PoseTree.Node an = node.parent.parent; an != null && an.parent != null; an = an.parent) {
                    String ra = RUTAS.get(an);
                    if (ra == null) continue;
                    if (!dev.welvezo.model.Transforms.malCondicionada(an.joint())) {
                        jp = an.joint();
                        bone.padrePose = ra;
                        break;
                    }
                }
            }
            // The local transform is inverse(parent joint) × joint, so parent joint × local gives
            // this node's joint back. At a root jp is the identity, so local equals the joint.
            org.joml.Matrix4f local = new org.joml.Matrix4f(jp).invert().mul(joint);
            dev.welvezo.model.Transforms.decomposeAfin(local, bone, PIXELS_PER_METER);
            bone.dibuja = conGeometria > 0;
            // The negated comparisons also catch NaN: a NaN scale or determinant fails ">
            // threshold" and marks the bone degenerate.
            boolean degenerado = !Float.isFinite(bone.xRot)
                    || !(Math.min(bone.xScale, Math.min(bone.yScale, bone.zScale)) > 1e-6f)
                    || !(Math.abs(joint.determinant3x3()) > 1e-12f);
            // Only the full build reverts degenerate bones. In pose-only mode they keep the affine
            // decomposition.
            if (!soloPose && degenerado) {
                // degenerado: se queda con su transformación original y sin caras
                applyLocal(bone, node.local());
                bone.u = 1f;
                bone.uPadre = raiz ? 1f : uniforme(jp);
                cubes.clear();
                bone.dibuja = false;
            } else if (!soloPose) {
                // la traslación y la escala pasan a la escala uniforme del padre
                float up = raiz ? 1f : uniforme(jp);
                bone.u = u;
                bone.uPadre = up;
                // Translation moves into the parent's uniform scale, and the scales are multiplied
                // by up/u. For example, up = 2 and u = 4 turn x = 3 into 6 and xScale = 1 into
                // 0.5.
                bone.x *= up;
                bone.y *= up;
                bone.z *= up;
                bone.xScale *= (up / u);
                bone.yScale *= (up / u);
                bone.zScale *= (up / u);
            }
        }
        bone.cubes.addAll(cubes);
        for (Bone k : kids) bone.addChild(k);
        return bone;
    }

    /** Escala uniforme del frame: raíz cúbica de |det| (1 si es nulo o no finito). */
    static float uniforme(org.joml.Matrix4f m) {
        // |det| = 27 gives 3. A value of 0, anything below 1e-12, NaN or infinity gives 1, so the
        // result is never zero.
        float d = Math.abs(m.determinant3x3());
        return d > 1e-12f && Float.isFinite(d) ? (float) Math.cbrt(d) : 1f;
    }

    /** Descompone la matriz local en el TRS del hueso, en píxeles. */
    private static void applyLocal(Bone bone, Matrix4f local) {
        dev.welvezo.model.Transforms.decompose(local, bone, PIXELS_PER_METER);
    }

    /** Pasa los vértices a cuadriláteros y se queda con los que tienen área. */
    private static java.util.List<PoseTree.Vertex> carasConArea(java.util.List<PoseTree.Vertex> todos) {
        java.util.List<PoseTree.Vertex> all = enCuadrilateros(todos);
        java.util.List<PoseTree.Vertex> verts = new java.util.ArrayList<>(all.size());
        for (int f = 0; f + 3 < all.size(); f += 4) {
            PoseTree.Vertex a = all.get(f), b = all.get(f + 1), c = all.get(f + 2), d = all.get(f + 3);
            org.joml.Vector3f ab = new org.joml.Vector3f(b.x - a.x, b.y - a.y, b.z - a.z);
            org.joml.Vector3f ac = new org.joml.Vector3f(c.x - a.x, c.y - a.y, c.z - a.z);
            org.joml.Vector3f ad = new org.joml.Vector3f(d.x - a.x, d.y - a.y, d.z - a.z);
            // This is twice the area of triangles abc and acd. For a triangle padded with d == c,
            // the second term is zero.
            float area = ab.cross(ac, new org.joml.Vector3f()).length()
                    + ac.cross(ad, new org.joml.Vector3f()).length();
            if (area > 1e-9f) {
                verts.add(a); verts.add(b); verts.add(c); verts.add(d);
            }
        }
        return verts;
    }

    /**
     * Reagrupa triángulos, tiras y abanicos en cuadriláteros (repitiendo el último vértice);
     * los modos sin caras quedan vacíos.
     */
    private static java.util.List<PoseTree.Vertex> enCuadrilateros(java.util.List<PoseTree.Vertex> vs) {
        // The primitive mode comes from the first vertex only, so callers must pass vertices of a
        // single pass. Lists whose pass is not a RenderType are returned unchanged.
        if (vs.isEmpty() || !(vs.get(0).pass instanceof RenderType rt)) return vs;
        java.util.List<PoseTree.Vertex> out;
        switch (rt.mode()) {
            case QUADS -> {
                return vs;
            }
            case TRIANGLES -> {
                // Three vertices per triangle become four, plus slack: 9 vertices reserve 16.
                out = new java.util.ArrayList<>(vs.size() / 3 * 4 + 4);
                for (int i = 0; i + 2 < vs.size(); i += 3) {
                    cuad(out, vs.get(i), vs.get(i + 1), vs.get(i + 2));
                }
            }
            case TRIANGLE_STRIP -> {
                out = new java.util.ArrayList<>(vs.size() * 4);
                // Odd strip triangles swap their first two vertices to keep the same winding as
                // the even ones.
                for (int i = 0; i + 2 < vs.size(); i++) {
                    if (i % 2 == 0) cuad(out, vs.get(i), vs.get(i + 1), vs.get(i + 2));
                    else cuad(out, vs.get(i + 1), vs.get(i), vs.get(i + 2));
                }
            }
            case TRIANGLE_FAN -> {
                out = new java.util.ArrayList<>(vs.size() * 4);
                for (int i = 1; i + 1 < vs.size(); i++) {
                    cuad(out, vs.get(0), vs.get(i), vs.get(i + 1));
                }
            }
            default -> {
                return java.util.List.of();
            }
        }
        return out;
    }

    private static void cuad(java.util.List<PoseTree.Vertex> out, PoseTree.Vertex a,
                             PoseTree.Vertex b, PoseTree.Vertex c) {
        // The third vertex is repeated so each triangle becomes a four-vertex face that can be
        // walked in steps of 4.
        out.add(a); out.add(b); out.add(c); out.add(c);
    }

    private static Cube toCube(List<PoseTree.Vertex> verts, Matrix4f world) {
        int faces = verts.size() / 4;
        Cube cube = new Cube(Math.max(faces, 0));
        if (faces == 0) return cube;
        // Vertices are taken back into the frame's local space and converted to pixels: 0.5 blocks
        // become 8 px.
        Matrix4f inv = new Matrix4f(world).invert();
        Vector3f p = new Vector3f();
        float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, minZ = Float.MAX_VALUE;
        float maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE, maxZ = -Float.MAX_VALUE;
        for (int f = 0; f < faces; f++) {
            Cube.Face face = cube.faces[f];
            for (int i = 0; i < 4; i++) {
                PoseTree.Vertex v = verts.get(f * 4 + i);
                p.set(v.x, v.y, v.z);
                inv.transformPosition(p);       // back to the node's local space
                float px = p.x * PIXELS_PER_METER;
                float py = p.y * PIXELS_PER_METER;
                float pz = p.z * PIXELS_PER_METER;
                face.pos[i * 3] = px;
                face.pos[i * 3 + 1] = py;
                face.pos[i * 3 + 2] = pz;
                face.color[i] = v.argb;
                face.uv[i * 2] = v.u;
                face.uv[i * 2 + 1] = v.v;
                minX = Math.min(minX, px); minY = Math.min(minY, py); minZ = Math.min(minZ, pz);
                maxX = Math.max(maxX, px); maxY = Math.max(maxY, py); maxZ = Math.max(maxZ, pz);
            }
            PoseTree.Vertex first = verts.get(f * 4);
            // The face normal comes from the face's first vertex only. A zero-length result is
            // left unnormalized.
            p.set(first.nx, first.ny, first.nz);
            inv.transformDirection(p);          // world -> local direction
            if (p.lengthSquared() > 1e-12f) p.normalize();
            face.nx = p.x; face.ny = p.y; face.nz = p.z;
        }
        cube.minX = minX; cube.minY = minY; cube.minZ = minZ;
        cube.maxX = maxX; cube.maxY = maxY; cube.maxZ = maxZ;
        return cube;
    }

    /** Guesses emissive (self-lit) materials from known vanilla RenderType names (eyes, etc.). */
    private static boolean looksEmissive(RenderType type) {
        String name = shortName(type);
        return name.equals("eyes") || name.contains("emissive") || name.equals("beacon_beam")
                || name.equals("energy_swirl");
    }

    /** Extracts {@code xxx} from a RenderType named {@code RenderType[xxx:...]}. */
    public static String shortName(RenderType type) {
        String s = String.valueOf(type);
        int open = s.indexOf('[');
        if (open < 0) return s;
        int end = s.indexOf(':', open);
        int bracket = s.indexOf(']', open);
        // The name ends at ':' or at ']' if that comes first, so "RenderType[eyes]" gives "eyes".
        // Without '[' the whole string is returned.
        if (end < 0 || (bracket >= 0 && bracket < end)) end = bracket;
        return end > open ? s.substring(open + 1, end) : s;
    }

    /**
     * Textura de un RenderType: primero por los accesores del mixin y, si no la dan, leída de su
     * {@code toString()} ({@code texture[Optional[...]]}).
     */
    public static String textureOf(RenderType type) {
        try {
            if (type instanceof dev.welvezo.mixin.AccesoRenderTypeCompuesto rt
                    && rt.welvezo$estado() instanceof dev.welvezo.mixin.AccesoEstadoCompuesto est
                    && est.welvezo$textura() instanceof dev.welvezo.mixin.AccesoTexturaShard shard) {
                java.util.Optional<net.minecraft.resources.ResourceLocation> tex = shard.welvezo$textura();
                if (tex.isPresent()) return tex.get().toString();
            }
        } catch (RuntimeException | LinkageError e) {
            // si el accesor falla, se lee del texto
        }
        String s = String.valueOf(type);
        String marker = "texture[Optional[";
        int i = s.indexOf(marker);
        if (i < 0) return null;
        int start = i + marker.length();
        // "texture[Optional[minecraft:textures/a.png]]" yields "minecraft:textures/a.png". An
        // empty or missing entry yields null.
        int end = s.indexOf(']', start);
        return end > start ? s.substring(start, end) : null;
    }

    /** Capa de origen del material: armadura, objetos o cuerpo, según nombre y textura. */
    static String layerOf(String name, String texture) {
        String t = texture == null ? "" : texture;
        // Armor is checked first, so a pass whose name holds both "armor" and "glint" counts as
        // armadura. A null texture is matched as "".
        if (name.contains("armor") || t.contains("/models/armor/")
                || t.contains("trims") || t.contains("/equipment/")) return "armadura";
        if (name.contains("glint") || t.contains("/atlas/") || t.contains("shield")
                || t.contains("trident") || t.contains("/item/")) return "objetos";
        return "cuerpo";
    }

    /** Pases que no son del mob: texto (nametag), líneas de debug y la correa. */
    private static boolean isNotTheMob(RenderType type) {
        String name = shortName(type);
        // contains("text") drops any pass whose short name merely includes those letters.
        return name.contains("text") || name.equals("leash")
                || name.startsWith("line") || name.equals("debug_line_strip");
    }

    public static void logSummary(PoseTree tree, CaptureBuffers buffers) {
        WelveZo.LOG.info("captura: {} nodos de pila, {} vertices, {} pases", tree.nodeCount(),
                buffers.totalVertices(), buffers.passes().size());
        for (java.util.Map.Entry<RenderType, VertexSink> e : buffers.passes().entrySet()) {
            WelveZo.LOG.info("  pase {} -> {} vertices", e.getKey(), e.getValue().count());
        }
    }
}
