// Stand-in for com.mojang.blaze3d.platform.GlStateManager (WelveZo test host): texture objects kept in memory as images, one bound at a time.
package com.mojang.blaze3d.platform;

import java.nio.IntBuffer;
import java.util.HashMap;
import java.util.Map;

public final class GlStateManager {
    public static final int GL_TEXTURE_2D = 3553;
    public static final int GL_TEXTURE_WIDTH = 4096;
    public static final int GL_TEXTURE_HEIGHT = 4097;

    /** Texture id -> its level-0 image; an id without an image has no storage yet. */
    private static final Map<Integer, NativeImage> TEXTURAS = new HashMap<>();
    private static int siguienteId = 1;
    private static int enlazada;

    private GlStateManager() {
    }

    public static synchronized int _genTexture() {
        return siguienteId++;
    }

    public static synchronized void _bindTexture(int id) {
        enlazada = id;
    }

    public static synchronized void _deleteTexture(int id) {
        NativeImage img = TEXTURAS.remove(id);
        if (img != null) img.close();
        if (enlazada == id) enlazada = 0;
    }

    /** Allocates blank (transparent) storage of w x h for the bound texture; pixel data passed in is not read. */
    public static synchronized void _texImage2D(int target, int level, int internalFormat, int width, int height,
            int border, int format, int type, IntBuffer pixels) {
        if (enlazada == 0 || level != 0) return;
        NativeImage viejo = TEXTURAS.put(enlazada, new NativeImage(width, height, true));
        if (viejo != null) viejo.close();
    }

    /** Width (4096) or height (4097) of the bound texture's level; 0 when it has no storage. */
    public static synchronized int _getTexLevelParameter(int target, int level, int pname) {
        NativeImage img = level == 0 ? TEXTURAS.get(enlazada) : null;
        if (img == null) return 0;
        return switch (pname) {
            case GL_TEXTURE_WIDTH -> img.getWidth();
            case GL_TEXTURE_HEIGHT -> img.getHeight();
            default -> 0;
        };
    }

    static synchronized NativeImage imagenEnlazada() {
        return TEXTURAS.get(enlazada);
    }
}
