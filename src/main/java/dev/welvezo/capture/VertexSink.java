/*
 * Stores the vertices it receives into the PoseTree's current node, tags each one with the pass
 * object, and counts them. `addVertex` opens a vertex, and the setters that follow fill in that
 * open vertex. A setter called before any vertex has been opened is ignored. The first vertex
 * placed in a node fixes that node's draw matrix.
 */
package dev.welvezo.capture;

import com.mojang.blaze3d.vertex.VertexConsumer;

import org.joml.Matrix4f;

public final class VertexSink implements VertexConsumer {

    private final PoseTree tree;
    private final Object pass;
    /**
     * The vertex that the following setters write to.
     */
    private PoseTree.Vertex open;
    /**
     * Counts vertices from `addVertex` plus anything added through `sumar`.
     */
    private int count;

    public VertexSink(PoseTree tree, Object pass) {
        this.tree = tree;
        this.pass = pass;
    }

    public int count() {
        return count;
    }

    /** Suma n vértices contados fuera de addVertex. */
    void sumar(int n) {
        count += n;
    }

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        var v = new PoseTree.Vertex();
        v.x = x;
        v.y = y;
        v.z = z;
        v.pass = pass;
        var nodo = tree.current();
        // La pose del primer vértice del nodo queda fija como su matriz de dibujo.
        if (nodo.dibujo == null) {
            // The pose is copied so that later pose changes leave the recorded matrix as it was.
            nodo.dibujo = new Matrix4f(tree.last().pose());
        }
        nodo.vertices.add(v);
        open = v;
        count++;
        return this;
    }

    @Override
    public VertexConsumer setUv(float u, float v) {
        if (open != null) {
            open.u = u;
            open.v = v;
        }
        return this;
    }

    @Override
    public VertexConsumer setNormal(float normalX, float normalY, float normalZ) {
        if (open != null) {
            open.nx = normalX;
            open.ny = normalY;
            open.nz = normalZ;
        }
        return this;
    }

    @Override
    public VertexConsumer setColor(int red, int green, int blue, int alpha) {
        if (open != null) {
            // Packs the channels as ARGB. For example, r=255, g=0, b=0, a=128 gives 0x80FF0000.
            open.argb = (alpha & 0xFF) << 24 | (red & 0xFF) << 16 | (green & 0xFF) << 8 | (blue & 0xFF);
        }
        return this;
    }

    @Override
    public VertexConsumer setUv1(int u, int v) {
        // Overlay empaquetado como u | v << 16.
        if (open != null) {
            // For example, u=0 and v=10 gives 655360.
            open.overlay = (u & 0xFFFF) | (v << 16);
        }
        return this;
    }

    @Override
    public VertexConsumer setUv2(int u, int v) {
        // La luz no se guarda.
        return this;
    }
}
