package dev.welvezo.capture;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Observa lo que dibuja el renderer de cada entidad: copia sus vértices a un
 * árbol de poses y guarda por cuadro la última lectura de cada entidad.
 */
public final class SensorDibujo {
    private SensorDibujo() {}

    /**
     * Lo que se supo de una criatura en este cuadro. {@code cuerpo} es el giro
     * interpolado del cuerpo (NaN si no es una entidad viva).
     */
    public record Lectura(PoseTree tree, CaptureBuffers buffers, long cuadro,
                          Matrix4f r0, double x, double y, double z,
                          float partial, float cuerpo, boolean durmiendo) {
    }

    /**
     * Holds only the current frame's readings, keyed by entity UUID. nuevoCuadro, activar and
     * grabando all clear it. A second terminar for the same entity in one frame replaces the
     * first.
     */
    private static final Map<UUID, Lectura> ULTIMA = new HashMap<>();
    private static long cuadro;
    private static boolean banco;
    private static boolean grabando;

    /**
     * Clearing here keeps readings taken before the switch from being returned afterwards.
     */
    public static void activar(boolean si) {
        banco = si;
        ULTIMA.clear();
    }

    /** Activa o desactiva la grabación; al empezar reinicia los conteos de usos. */
    public static void grabando(boolean si) {
        grabando = si;
        ULTIMA.clear();
        // Counts are reset only when recording starts, so they can still be read with usos() after
        // recording stops.
        if (si) {
            USOS.clear();
            USOS_TIPO.clear();
        }
    }

    /** Si el banco o la grabación necesitan el sensor. */
    public static boolean activo() { return banco || grabando; }

    /** Solo el banco compara. */
    public static boolean comparar() { return banco; }

    /** Conteos de usos por motivo y, aparte, por tipo de entidad. */
    private static final Map<String, int[]> USOS = new TreeMap<>();
    private static final Map<String, Map<String, int[]>> USOS_TIPO = new TreeMap<>();

    /**
     * Each motive is counted twice, once overall and once under the entity type. The one-slot int
     * array is a mutable counter, so an increment needs no boxing. Calling contar("a", "x") twice
     * gives a=2 in both maps.
     */
    public static void contar(String motivo, String tipo) {
        USOS.computeIfAbsent(motivo, k -> new int[1])[0]++;
        USOS_TIPO.computeIfAbsent(tipo, k -> new TreeMap<>())
                .computeIfAbsent(motivo, k -> new int[1])[0]++;
    }

    /**
     * The TreeMap keeps the output sorted by motive, for example "a=2 b=1". It is an empty string
     * when nothing has been counted.
     */
    public static String usos() {
        StringBuilder sb = new StringBuilder();
        USOS.forEach((k, v) -> sb.append(k).append('=').append(v[0]).append(' '));
        return sb.toString().trim();
    }

    /**
     * Returns a copy, so callers never hold the live int[] counters.
     */
    public static Map<String, Map<String, Integer>> usosPorTipo() {
        Map<String, Map<String, Integer>> out = new TreeMap<>();
        USOS_TIPO.forEach((t, m) -> {
            Map<String, Integer> x = new TreeMap<>();
            m.forEach((k, v) -> x.put(k, v[0]));
            out.put(t, x);
        });
        return out;
    }

    /** Avanza el contador de cuadros y olvida las lecturas anteriores. */
    public static void nuevoCuadro() {
        cuadro++;
        ULTIMA.clear();
    }

    public static long cuadroActual() { return cuadro; }

    /** Lo leído de esta entidad en el cuadro, o null. */
    public static Lectura ultima(UUID id) { return ULTIMA.get(id); }

    /** Nuevo árbol de poses que parte de la pose actual del PoseStack original. */
    public static PoseTree empezar(PoseStack original) {
        var t = new PoseTree();
        t.last().pose().set(original.last().pose());
        t.last().normal().set(original.last().normal());
        return t;
    }

    /**
     * Guarda la lectura de la entidad para este cuadro y, si se está midiendo,
     * anota cuántos vértices aportó a cada RenderType.
     */
    public static void terminar(Entity e, PoseTree t, CaptureBuffers copia,
            Matrix4f r0, double x, double y, double z, float partial) {
        // NaN marks an entity that is not living. rotLerp blends the previous and current body yaw
        // by partial, taking the short way across the wrap.
        float cuerpo = Float.NaN;
        boolean durmiendo = false;
        if (e instanceof LivingEntity le) {
            cuerpo = Mth.rotLerp(partial, le.yBodyRotO, le.yBodyRot);
            durmiendo = le.isSleeping();
        }
        ULTIMA.put(e.getUUID(), new Lectura(t, copia, cuadro, r0, x, y, z,
                partial, cuerpo, durmiendo));
        if (SensorTandas.midiendo()) {
            // String.valueOf turns a null key into the text "null" instead of throwing.
            String tipo = String.valueOf(BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()));
            copia.passes().forEach((rt, sink) -> SensorTandas.aporte(rt, tipo, sink.count()));
        }
    }

    /** Cada buffer recibe el vértice real y una copia. */
    public static MultiBufferSource tee(MultiBufferSource real, CaptureBuffers copia) {
        // A new Tee is built on every getBuffer call, for the same RenderType on both sides.
        return rt -> new Tee(real.getBuffer(rt), copia.getBuffer(rt));
    }

    /**
     * Each call goes to real first, then to copia. Returning this keeps chained calls reaching
     * both.
     */
    private record Tee(VertexConsumer real, VertexConsumer copia) implements VertexConsumer {
        @Override public VertexConsumer addVertex(float x, float y, float z) { real.addVertex(x, y, z); copia.addVertex(x, y, z); return this; }
        @Override public VertexConsumer setColor(int r, int g, int bl, int al) { real.setColor(r, g, bl, al); copia.setColor(r, g, bl, al); return this; }
        @Override public VertexConsumer setUv(float u, float v) { real.setUv(u, v); copia.setUv(u, v); return this; }
        @Override public VertexConsumer setUv1(int u, int v) { real.setUv1(u, v); copia.setUv1(u, v); return this; }
        @Override public VertexConsumer setUv2(int u, int v) { real.setUv2(u, v); copia.setUv2(u, v); return this; }
        @Override public VertexConsumer setNormal(float x, float y, float z) { real.setNormal(x, y, z); copia.setNormal(x, y, z); return this; }
    }

    /** Vértices de todo el árbol, en el espacio de la primera matriz de dibujo. */
    public static List<Vector3f> forma(PoseTree t) { return forma(t.root()); }

    /** Como {@link #forma(PoseTree)}, pero solo bajo el primer hijo de la raíz. */
    public static List<Vector3f> formaDelRenderer(PoseTree t) {
        // Returns an empty list when the renderer added no child node.
        return t.root().children.isEmpty() ? List.of()
                : forma(t.root().children.get(0));
    }

    /**
     * Nodes are gathered depth-first, parent before children. The first node that has vertices
     * fixes the inverse, and every later vertex is mapped with that same inverse. So the output is
     * in that node's drawing space: its dibujo matrix, or its world matrix if dibujo is unset.
     */
    private static List<Vector3f> forma(PoseTree.Node desde) {
        List<PoseTree.Node> nodos = new ArrayList<>();
        for (PoseTree.Node c : desde.children) juntar(c, nodos);
        List<Vector3f> out = new ArrayList<>();
        Matrix4f inv = null;
        for (PoseTree.Node n : nodos) {
            if (n.vertices.isEmpty()) continue;
            if (inv == null) {
                // Sin matriz inversible no hay mapa.
                Matrix4f d = n.dibujo != null ? n.dibujo : n.world;
                // The negated comparison also rejects a NaN determinant. inv is still null here,
                // so no vertex has been added yet and the list returned is empty.
                if (!(Math.abs(d.determinant3x3()) > 1e-12f)) return out;
                inv = new Matrix4f(d).invert();
            }
            for (PoseTree.Vertex v : n.vertices)
                out.add(inv.transformPosition(v.x, v.y, v.z, new Vector3f()));
        }
        return out;
    }

    /**
     * Recursion depth equals the tree depth.
     */
    private static void juntar(PoseTree.Node n, List<PoseTree.Node> out) {
        out.add(n);
        for (PoseTree.Node c : n.children) juntar(c, out);
    }
}
