// Stand-in for com.mojang.blaze3d.vertex.BufferBuilder (WelveZo test host): packs vertices into bytes in a VertexFormat's layout.
package com.mojang.blaze3d.vertex;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class BufferBuilder implements VertexConsumer {
    private final VertexFormat.Mode mode;
    private final VertexFormat format;
    private final int[] offset = new int[6];
    private ByteBuffer datos = ByteBuffer.allocate(4096).order(ByteOrder.LITTLE_ENDIAN);
    private int vertices;
    /** Start of the vertex being filled, or -1 before the first addVertex. */
    private int actual = -1;

    public BufferBuilder(VertexFormat.Mode mode, VertexFormat format) {
        this.mode = mode;
        this.format = format;
        offset[0] = format.getOffset(VertexFormatElement.POSITION);
        offset[1] = format.getOffset(VertexFormatElement.COLOR);
        offset[2] = format.getOffset(VertexFormatElement.UV0);
        offset[3] = format.getOffset(VertexFormatElement.UV1);
        offset[4] = format.getOffset(VertexFormatElement.UV2);
        offset[5] = format.getOffset(VertexFormatElement.NORMAL);
    }

    /** Where the element starts in the open vertex, or -1 when the format lacks it or no vertex is open. */
    private int donde(int elemento) {
        return actual < 0 || offset[elemento] < 0 ? -1 : actual + offset[elemento];
    }

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        int tam = format.getVertexSize();
        if (datos.capacity() < (vertices + 1) * tam) {
            ByteBuffer mayor = ByteBuffer.allocate(datos.capacity() * 2 + tam).order(ByteOrder.LITTLE_ENDIAN);
            mayor.put(datos.duplicate().position(0).limit(vertices * tam));
            datos = mayor;
        }
        // Starting a vertex never checks the previous one here. The game's BufferBuilder throws an
        // IllegalStateException when a vertex is left with format elements unset, while here such
        // bytes stay zero.
        actual = vertices * tam;
        vertices++;
        int p = donde(0);
        if (p >= 0) datos.putFloat(p, x).putFloat(p + 4, y).putFloat(p + 8, z);
        return this;
    }

    @Override
    public VertexConsumer setColor(int red, int green, int blue, int alpha) {
        int p = donde(1);
        if (p >= 0) datos.put(p, (byte) red).put(p + 1, (byte) green).put(p + 2, (byte) blue).put(p + 3, (byte) alpha);
        return this;
    }

    @Override
    public VertexConsumer setUv(float u, float v) {
        int p = donde(2);
        if (p >= 0) datos.putFloat(p, u).putFloat(p + 4, v);
        return this;
    }

    @Override
    public VertexConsumer setUv1(int u, int v) {
        int p = donde(3);
        if (p >= 0) datos.putShort(p, (short) u).putShort(p + 2, (short) v);
        return this;
    }

    @Override
    public VertexConsumer setUv2(int u, int v) {
        int p = donde(4);
        if (p >= 0) datos.putShort(p, (short) u).putShort(p + 2, (short) v);
        return this;
    }

    @Override
    public VertexConsumer setNormal(float x, float y, float z) {
        int p = donde(5);
        if (p >= 0) datos.put(p, normal(x)).put(p + 1, normal(y)).put(p + 2, normal(z));
        return this;
    }

    private static byte normal(float v) {
        return (byte) ((int) (Math.max(-1f, Math.min(1f, v)) * 127f) & 0xFF);
    }

    /** The batch so far, or null when no vertex was added. */
    public MeshData build() {
        if (vertices == 0) return null;
        ByteBuffer copia = ByteBuffer.allocate(vertices * format.getVertexSize()).order(ByteOrder.LITTLE_ENDIAN);
        copia.put(datos.duplicate().position(0).limit(copia.capacity())).flip();
        return new MeshData(copia, new MeshData.DrawState(format, vertices, mode.indexCount(vertices), mode));
    }
}
