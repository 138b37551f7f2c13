// Stand-in for com.mojang.blaze3d.vertex.VertexFormat (WelveZo test host): named attributes at byte offsets inside one vertex.
package com.mojang.blaze3d.vertex;

import java.util.ArrayList;
import java.util.List;

public class VertexFormat {
    private final List<VertexFormatElement> elements;
    private final List<String> names;
    private final int[] offsets;
    private final int vertexSize;

    private VertexFormat(List<VertexFormatElement> elements, List<String> names, int[] offsets, int vertexSize) {
        this.elements = elements;
        this.names = names;
        this.offsets = offsets;
        this.vertexSize = vertexSize;
    }

    public static Builder builder() {
        return new Builder();
    }

    public List<String> getElementAttributeNames() {
        return names;
    }

    public int getVertexSize() {
        return vertexSize;
    }

    public boolean contains(VertexFormatElement e) {
        return elements.contains(e);
    }

    /** Byte offset of the element inside a vertex, or -1 when absent. */
    public int getOffset(VertexFormatElement e) {
        int i = elements.indexOf(e);
        return i < 0 ? -1 : offsets[i];
    }

    @Override
    public String toString() {
        return "VertexFormat" + names;
    }

    public static final class Builder {
        private final List<VertexFormatElement> elements = new ArrayList<>();
        private final List<String> names = new ArrayList<>();
        private final List<Integer> offsets = new ArrayList<>();
        private int size;

        public Builder add(String name, VertexFormatElement e) {
            elements.add(e);
            names.add(name);
            offsets.add(size);
            size += e.byteSize();
            return this;
        }

        public Builder padding(int bytes) {
            size += bytes;
            return this;
        }

        public VertexFormat build() {
            return new VertexFormat(List.copyOf(elements), List.copyOf(names),
                    offsets.stream().mapToInt(Integer::intValue).toArray(), size);
        }
    }

    public enum Mode {
        LINES(2),
        LINE_STRIP(2),
        TRIANGLES(3),
        TRIANGLE_STRIP(3),
        TRIANGLE_FAN(3),
        QUADS(4);

        public final int primitiveLength;

        Mode(int primitiveLength) {
            this.primitiveLength = primitiveLength;
        }

        /** Indices drawn for n vertices: quads become two triangles each. */
        public int indexCount(int vertices) {
            // Only QUADS is converted here. The game's Mode also counts LINES as vertices / 4 * 6,
            // since it draws lines as quads, so a LINES batch of 8 vertices gives 8 here against
            // 12 there.
            return this == QUADS ? vertices / 4 * 6 : vertices;
        }
    }
}
