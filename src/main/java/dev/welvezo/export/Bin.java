/*
 * Builds a glTF binary buffer in memory, together with the bufferViews and accessors JSON arrays
 * that describe it. Each push method pads the stream to a 4-byte boundary and appends
 * little-endian data. It then registers a bufferView covering exactly those bytes and, except
 * pushBytes, an accessor pointing at that view, returning the new entry's index. The read and
 * rewrite methods find data again through accessor, then bufferView offset and length, and work
 * directly on the stream's internal array. Returned indices are positions in the arrays, so they
 * stay valid only while no entries are removed.
 */
package dev.welvezo.export;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Buffer binario de un glb aun no ensamblado, junto con sus bufferViews y accessors en Gson.
 */
final class Bin {

    /**
     * glTF componentType codes written into each accessor's componentType field.
     */
    static final int FLOAT          = 5126;
    static final int UNSIGNED_INT   = 5125;
    static final int UNSIGNED_SHORT = 5123;
    static final int UNSIGNED_BYTE  = 5121;
    /**
     * A stride of zero makes addView omit byteStride, which marks the view as tightly packed.
     */
    static final int BYTE_STRIDE_NONE = 0;

    /** Expone el array interno para leer y reescribir datos ya escritos sin copiarlos. */
    private static final class Datos extends ByteArrayOutputStream {
        Datos(int inicial) { super(inicial); }
        /**
         * Returns the live backing array, which can be longer than size(). A later write that
         * grows the stream replaces it, so a view over it must not be kept across pushes.
         */
        byte[] crudo() { return buf; }
    }

    /**
     * The stream starts with 64 KiB of capacity and grows as data is appended.
     */
    private final Datos data = new Datos(64 * 1024);
    private final JsonArray bufferViews = new JsonArray();
    private final JsonArray accessors = new JsonArray();

    int size() {
        return data.size();
    }

    JsonArray bufferViews() {
        return bufferViews;
    }

    JsonArray accessors() {
        return accessors;
    }

    byte[] toByteArray() {
        return data.toByteArray();
    }

    /** ByteBuffer little-endian sobre el bufferView de un accessor, sin copia; las escrituras llegan al bin. */
    private ByteBuffer vista(int accessor) {
        JsonObject a = accessors.get(accessor).getAsJsonObject();
        JsonObject v = bufferViews.get(a.get("bufferView").getAsInt()).getAsJsonObject();
        // Wrapping with offset and length and then slicing puts position 0 at the view's start and
        // makes remaining() equal byteLength. Little-endian byte order matches the push methods.
        return ByteBuffer.wrap(data.crudo(), v.get("byteOffset").getAsInt(), v.get("byteLength").getAsInt())
                .slice().order(ByteOrder.LITTLE_ENDIAN);
    }

    float[] leerFloats(int accessor) {
        ByteBuffer bb = vista(accessor);
        // The element count comes from the view's byte length, not from the accessor's count. For
        // example, a 12-byte view yields 3 floats.
        float[] r = new float[bb.remaining() / 4];
        bb.asFloatBuffer().get(r);
        return r;
    }

    int[] leerJoints(int accessor) {
        ByteBuffer bb = vista(accessor);
        int[] r = new int[bb.remaining() / 2];
        // The mask undoes sign extension, so joint 40000, stored as the short -25536, reads back
        // as 40000.
        for (int i = 0; i < r.length; i++) r[i] = bb.getShort() & 0xFFFF;
        return r;
    }

    /** Reescribe floats ya alojados y pone al dia el min/max del accessor si lo tiene. El largo debe coincidir. */
    void reescribirFloats(int accessor, float[] values) {
        ByteBuffer bb = vista(accessor);
        // The check is in bytes. A 24-byte view accepts exactly 6 floats.
        if (bb.remaining() != values.length * 4)
            throw new IllegalArgumentException("largo distinto al reescribir el accessor " + accessor);
        bb.asFloatBuffer().put(values);
        JsonObject a = accessors.get(accessor).getAsJsonObject();
        if (a.has("min")) {
            // The component count comes from the existing min array. The inner loop then steps by
            // that count, so with 3 components, values 0, 3, 6 and so on give the first
            // component's bounds.
            int comps = a.getAsJsonArray("min").size();
            JsonArray jmin = new JsonArray(), jmax = new JsonArray();
            for (int c = 0; c < comps; c++) {
                float mn = Float.POSITIVE_INFINITY, mx = Float.NEGATIVE_INFINITY;
                for (int i = c; i < values.length; i += comps) {
                    mn = Math.min(mn, values[i]);
                    mx = Math.max(mx, values[i]);
                }
                jmin.add(mn);
                jmax.add(mx);
            }
            a.add("min", jmin);
            a.add("max", jmax);
        }
    }

    /** Rellena con ceros hasta que el tamanio sea multiplo de bytes. */
    private void align(int bytes) {
        int rem = data.size() % bytes;
        // For example, size 10 with bytes 4 gives rem 2, so 2 zero bytes are written and the size
        // becomes 12.
        if (rem != 0) data.write(new byte[bytes - rem], 0, bytes - rem);
    }

    private int addView(int offset, int length, int stride, Integer target) {
        JsonObject v = new JsonObject();
        // Every view points at buffer 0, the single binary chunk.
        v.addProperty("buffer", 0);
        v.addProperty("byteOffset", offset);
        v.addProperty("byteLength", length);
        if (stride != BYTE_STRIDE_NONE) v.addProperty("byteStride", stride);
        if (target != null) v.addProperty("target", target);
        bufferViews.add(v);
        return bufferViews.size() - 1;
    }

    private int addAccessor(int view, int componentType, int count, String type,
                            float[] min, float[] max) {
        JsonObject a = new JsonObject();
        a.addProperty("bufferView", view);
        a.addProperty("componentType", componentType);
        a.addProperty("count", count);
        a.addProperty("type", type);
        // Bounds are written only when both arrays are given, and max is read at min's indices.
        if (min != null && max != null) {
            JsonArray jmin = new JsonArray();
            JsonArray jmax = new JsonArray();
            for (int i = 0; i < min.length; i++) {
                jmin.add(min[i]);
                jmax.add(max[i]);
            }
            a.add("min", jmin);
            a.add("max", jmax);
        }
        accessors.add(a);
        return accessors.size() - 1;
    }

    /** Floats de comps componentes por elemento, con min/max opcional. Devuelve el indice del accessor */
    int pushFloats(float[] values, int comps, boolean withMinMax) {
        align(4);
        int offset = data.size();
        ByteBuffer bb = ByteBuffer.allocate(values.length * 4).order(ByteOrder.LITTLE_ENDIAN);
        for (float f : values) bb.putFloat(f);
        data.write(bb.array(), 0, bb.array().length);
        // Integer division drops leftover values from the count, but they still land in the view.
        // With 7 values and 3 components, count is 2 and the view is 28 bytes.
        int count = values.length / comps;
        int view = addView(offset, values.length * 4, BYTE_STRIDE_NONE, null);
        float[] min = null, max = null;
        // The count check keeps infinite bounds out of the JSON when there are no elements.
        if (withMinMax && count > 0) {
            min = new float[comps]; max = new float[comps];
            for (int c = 0; c < comps; c++) {
                min[c] = Float.POSITIVE_INFINITY;
                max[c] = Float.NEGATIVE_INFINITY;
            }
            for (int i = 0; i < count; i++) {
                for (int c = 0; c < comps; c++) {
                    float f = values[i * comps + c];
                    min[c] = Math.min(min[c], f);
                    max[c] = Math.max(max[c], f);
                }
            }
        }
        // typeName accepts only 1, 2, 3, 4 or 16 components and throws for anything else.
        return addAccessor(view, FLOAT, count, typeName(comps), min, max);
    }

    /** Indices escalares unsigned int. Devuelve el indice del accessor */
    int pushIndices(int[] indices) {
        align(4);
        int offset = data.size();
        ByteBuffer bb = ByteBuffer.allocate(indices.length * 4).order(ByteOrder.LITTLE_ENDIAN);
        for (int i : indices) bb.putInt(i);
        data.write(bb.array(), 0, bb.array().length);
        int view = addView(offset, indices.length * 4, BYTE_STRIDE_NONE, null);
        // Each int becomes one 4-byte scalar, so count equals the array length.
        return addAccessor(view, UNSIGNED_INT, indices.length, "SCALAR", null, null);
    }

    /** Joints vec4 unsigned short, cuatro por vertice. Devuelve el indice del accessor */
    int pushJoints(int[] joints) {
        align(4);
        int offset = data.size();
        ByteBuffer bb = ByteBuffer.allocate(joints.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        // The cast keeps the low 16 bits, so values from 0 to 65535 round-trip through leerJoints.
        for (int j : joints) bb.putShort((short) j);
        data.write(bb.array(), 0, bb.array().length);
        // Four joints form one vec4 element, so 8 values give 2 elements in a 16-byte view.
        int count = joints.length / 4;
        int view = addView(offset, joints.length * 2, BYTE_STRIDE_NONE, null);
        return addAccessor(view, UNSIGNED_SHORT, count, "VEC4", null, null);
    }

    /** Bytes crudos en un bufferView propio. Devuelve el indice del bufferView. */
    int pushBytes(byte[] bytes) {
        // No accessor is created here. The caller receives the bufferView index and references the
        // bytes through it.
        align(4);
        int offset = data.size();
        data.write(bytes, 0, bytes.length);
        return addView(offset, bytes.length, BYTE_STRIDE_NONE, null);
    }

    private static String typeName(int comps) {
        return switch (comps) {
            case 1 -> "SCALAR";
            case 2 -> "VEC2";
            case 3 -> "VEC3";
            case 4 -> "VEC4";
            case 16 -> "MAT4";
            default -> throw new IllegalArgumentException("componentes invalidos: " + comps);
        };
    }

    /** Matrices mat4 de float, dieciseis valores cada una. Devuelve el indice del accessor */
    int pushMatrices(float[] values) {
        align(4);
        int offset = data.size();
        ByteBuffer bb = ByteBuffer.allocate(values.length * 4).order(ByteOrder.LITTLE_ENDIAN);
        for (float f : values) bb.putFloat(f);
        data.write(bb.array(), 0, bb.array().length);
        int view = addView(offset, values.length * 4, BYTE_STRIDE_NONE, null);
        // Each MAT4 element takes 16 floats, or 64 bytes, so 32 values give a count of 2.
        return addAccessor(view, FLOAT, values.length / 16, "MAT4", null, null);
    }
}
