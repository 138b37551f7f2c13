// Stand-in for com.mojang.blaze3d.platform.NativeImage (WelveZo test host): an RGBA image over an int[] (ABGR ints), PNG in and out via ImageIO.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

public final class NativeImage implements AutoCloseable {
    private final int width;
    private final int height;
    /** Pixels row by row as 0xAABBGGRR (the byte order R,G,B,A read as a little-endian int). */
    private int[] pixels;

    /**
     * useCalloc is ignored: pixels always start zeroed, while the game's NativeImage, given false,
     * takes uninitialised native memory.
     */
    public NativeImage(int width, int height, boolean useCalloc) {
        if (width <= 0 || height <= 0) throw new IllegalArgumentException("Invalid texture size: " + width + "x" + height);
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    public static NativeImage read(InputStream in) throws IOException {
        // ImageIO also decodes formats such as JPEG, GIF or BMP, and this stub accepts them; the
        // game's NativeImage checks the PNG signature and rejects the rest.
        BufferedImage bi = ImageIO.read(in);
        if (bi == null) throw new IOException("Could not load image: not a PNG");
        NativeImage img = new NativeImage(bi.getWidth(), bi.getHeight(), false);
        for (int y = 0; y < img.height; y++)
            for (int x = 0; x < img.width; x++)
                img.pixels[y * img.width + x] = cambiarRojoAzul(bi.getRGB(x, y));
        return img;
    }

    /** ARGB <-> ABGR: swaps the red and blue bytes. */
    private static int cambiarRojoAzul(int c) {
        return c & 0xFF00FF00 | (c & 0xFF) << 16 | c >> 16 & 0xFF;
    }

    private void comprobar(int x, int y) {
        if (pixels == null) throw new IllegalStateException("Image is not allocated.");
        if (x < 0 || y < 0 || x >= width || y >= height)
            throw new IllegalArgumentException("(" + x + ", " + y + ") outside of image bounds (" + width + ", " + height + ")");
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getPixelRGBA(int x, int y) {
        comprobar(x, y);
        return pixels[y * width + x];
    }

    public void setPixelRGBA(int x, int y, int abgr) {
        comprobar(x, y);
        pixels[y * width + x] = abgr;
    }

    public byte[] asByteArray() throws IOException {
        comprobar(0, 0);
        BufferedImage bi = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++)
                bi.setRGB(x, y, cambiarRojoAzul(pixels[y * width + x]));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (!ImageIO.write(bi, "png", out)) throw new IOException("no PNG writer");
        return out.toByteArray();
    }

    /** Copies this image into the bound texture at (x, y), clipped to its storage. */
    public void upload(int level, int x, int y, boolean autoClose) {
        comprobar(0, 0);
        NativeImage destino = GlStateManager.imagenEnlazada();
        if (destino != null && level == 0) {
            for (int j = 0; j < height && y + j < destino.height; j++)
                for (int i = 0; i < width && x + i < destino.width; i++)
                    if (x + i >= 0 && y + j >= 0) destino.pixels[(y + j) * destino.width + x + i] = pixels[j * width + i];
        }
        if (autoClose) close();
    }

    /** Copies the bound texture's level into this image (top-left aligned); opaque forces alpha to 255. */
    public void downloadTexture(int level, boolean opaque) {
        comprobar(0, 0);
        NativeImage origen = level == 0 ? GlStateManager.imagenEnlazada() : null;
        if (origen == null) return;
        for (int y = 0; y < height && y < origen.height; y++)
            for (int x = 0; x < width && x < origen.width; x++) {
                int c = origen.pixels[y * origen.width + x];
                pixels[y * width + x] = opaque ? c | 0xFF000000 : c;
            }
    }

    @Override
    public void close() {
        pixels = null;
    }
}
