package dev.welvezo.world;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

/**
 * Vértices de un pase de la malla del mundo, un {@code float[9]} por vértice:
 * posición de escena, uv, normal y color ARGB guardado como bits
 * ({@link Float#intBitsToFloat}).
 */
public final class Sink implements VertexConsumer {

    public final List<float[]> vertices = new ArrayList<>();
    /** El último vértice agregado: los setters lo llenan. */
    private float[] abierto;

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        abierto = new float[9];
        abierto[0] = x;
        abierto[1] = y;
        abierto[2] = z;
        abierto[8] = Float.intBitsToFloat(-1); // blanco opaco si nadie pone color
        vertices.add(abierto);
        return this;
    }

    @Override
    public VertexConsumer setColor(int red, int green, int blue, int alpha) {
        if (abierto != null)
            abierto[8] = Float.intBitsToFloat((alpha & 0xFF) << 24 | (red & 0xFF) << 16 | (green & 0xFF) << 8 | (blue & 0xFF));
        return this;
    }

    @Override
    public VertexConsumer setUv(float u, float v) {
        if (abierto != null) {
            abierto[3] = u;
            abierto[4] = v;
        }
        return this;
    }

    @Override
    public VertexConsumer setNormal(float normalX, float normalY, float normalZ) {
        if (abierto != null) {
            abierto[5] = normalX;
            abierto[6] = normalY;
            abierto[7] = normalZ;
        }
        return this;
    }

    @Override
    public VertexConsumer setUv1(int u, int v) {
        return this; // el overlay no se guarda
    }

    @Override
    public VertexConsumer setUv2(int u, int v) {
        return this; // la luz va aparte, en las luces de la sesión
    }
}
