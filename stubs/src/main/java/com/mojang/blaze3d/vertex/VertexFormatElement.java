// Stand-in for com.mojang.blaze3d.vertex.VertexFormatElement (WelveZo test host): one vertex attribute and its size in bytes.
package com.mojang.blaze3d.vertex;

public record VertexFormatElement(int id, String nombre, int byteSize) {
    /** 3 floats. */
    public static final VertexFormatElement POSITION = new VertexFormatElement(0, "POSITION", 12);
    /** 4 unsigned bytes R, G, B, A. */
    public static final VertexFormatElement COLOR = new VertexFormatElement(1, "COLOR", 4);
    /** Texture uv, 2 floats. */
    public static final VertexFormatElement UV0 = new VertexFormatElement(2, "UV0", 8);
    /** Overlay, 2 shorts. */
    public static final VertexFormatElement UV1 = new VertexFormatElement(3, "UV1", 4);
    /** Light (block, sky), 2 shorts. */
    public static final VertexFormatElement UV2 = new VertexFormatElement(4, "UV2", 4);
    /** 3 signed bytes (the format pads it to 4). */
    public static final VertexFormatElement NORMAL = new VertexFormatElement(5, "NORMAL", 3);
}
