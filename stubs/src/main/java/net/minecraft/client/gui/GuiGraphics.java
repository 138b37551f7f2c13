// Stand-in for Minecraft's GuiGraphics (WelveZo test host): draws screens into an ARGB image the size of the window.
package net.minecraft.client.gui;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Optional;

import javax.imageio.ImageIO;

import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;

public class GuiGraphics {
    private final BufferedImage imagen;
    /** Recortes de enableScissor: {x0, y0, x1, y1}, cada uno ya cortado por el anterior. */
    private final Deque<int[]> recortes = new ArrayDeque<>();
    private Graphics2D g2;

    /** Una ventana nueva, en negro. */
    public GuiGraphics(int ancho, int alto) {
        this(new BufferedImage(ancho, alto, BufferedImage.TYPE_INT_ARGB));
        fill(0, 0, ancho, alto, 0xFF000000);
    }

    public GuiGraphics(BufferedImage imagen) {
        this.imagen = imagen;
    }

    public BufferedImage imagen() {
        return imagen;
    }

    private int[] recorte() {
        return recortes.isEmpty() ? new int[] {0, 0, imagen.getWidth(), imagen.getHeight()} : recortes.peek();
    }

    public void enableScissor(int x0, int y0, int x1, int y1) {
        int[] r = recorte();
        recortes.push(new int[] {Math.max(x0, r[0]), Math.max(y0, r[1]), Math.min(x1, r[2]), Math.min(y1, r[3])});
    }

    public void disableScissor() {
        if (recortes.isEmpty()) throw new IllegalStateException("disableScissor sin enableScissor");
        recortes.pop();
    }

    /** Rectangulo de x0..x1 por y0..y1 (sin incluir x1 ni y1), mezclado segun el alfa del color. */
    public void fill(int x0, int y0, int x1, int y1, int argb) {
        int[] r = recorte();
        int xa = Math.max(Math.min(x0, x1), r[0]);
        int xb = Math.min(Math.max(x0, x1), r[2]);
        int ya = Math.max(Math.min(y0, y1), r[1]);
        int yb = Math.min(Math.max(y0, y1), r[3]);
        for (int y = ya; y < yb; y++) {
            for (int x = xa; x < xb; x++) {
                mezclar(x, y, argb);
            }
        }
    }

    public void renderOutline(int x, int y, int ancho, int alto, int argb) {
        fill(x, y, x + ancho, y + 1, argb);
        fill(x, y + alto - 1, x + ancho, y + alto, argb);
        fill(x, y + 1, x + 1, y + alto - 1, argb);
        fill(x + ancho - 1, y + 1, x + ancho, y + alto - 1, argb);
    }

    private void mezclar(int x, int y, int argb) {
        int a = argb >>> 24;
        if (a == 0) return;
        if (a == 255) {
            imagen.setRGB(x, y, argb);
            return;
        }
        int d = imagen.getRGB(x, y);
        int r = canal(argb >> 16, d >> 16, a);
        int g = canal(argb >> 8, d >> 8, a);
        int b = canal(argb, d, a);
        int fa = a + (d >>> 24) * (255 - a) / 255;
        imagen.setRGB(x, y, fa << 24 | r << 16 | g << 8 | b);
    }

    private static int canal(int fuente, int destino, int a) {
        return ((fuente & 255) * a + (destino & 255) * (255 - a)) / 255;
    }

    public int drawString(Font font, String texto, int x, int y, int color) {
        return drawString(font, texto, x, y, color, true);
    }

    public int drawString(Font font, Component texto, int x, int y, int color) {
        return drawString(font, texto.getString(), x, y, colorDe(texto, color), true);
    }

    /** Un color sin alfa se escribe opaco, como en el juego; la sombra va un pixel abajo a la derecha, a un cuarto de brillo. */
    public int drawString(Font font, String texto, int x, int y, int color, boolean sombra) {
        if ((color & 0xFC000000) == 0) color |= 0xFF000000;
        if (sombra) escribir(font, texto, x + 1, y + 1, color & 0xFF000000 | (color & 0xFCFCFC) >> 2);
        escribir(font, texto, x, y, color);
        return x + font.width(texto);
    }

    public void drawCenteredString(Font font, String texto, int x, int y, int color) {
        drawString(font, texto, x - font.width(texto) / 2, y, color);
    }

    public void drawCenteredString(Font font, Component texto, int x, int y, int color) {
        drawCenteredString(font, texto.getString(), x, y, colorDe(texto, color));
    }

    /** El color del estilo del texto manda sobre el que se pasa, como en el juego. */
    private static int colorDe(Component texto, int color) {
        Integer propio = texto.getStyle().getColor();
        return propio != null ? propio : color;
    }

    private void escribir(Font font, String texto, int x, int y, int argb) {
        if (g2 == null) {
            g2 = imagen.createGraphics();
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        }
        int[] r = recorte();
        if (r[2] <= r[0] || r[3] <= r[1]) return;
        g2.setClip(r[0], r[1], r[2] - r[0], r[3] - r[1]);
        g2.setFont(font.awt);
        g2.setColor(new java.awt.Color(argb, true));
        // La linea mide 9 px y la base de las letras queda en el octavo.
        g2.drawString(texto, x, y + 8);
    }

    /**
     * Dibuja la parte u..u+anchoU, v..v+altoV de una textura de texAncho x texAlto estirada en el rectangulo
     * x, y, ancho, alto. Una textura que falta se pinta magenta.
     */
    public void blit(ResourceLocation id, int x, int y, int ancho, int alto, float u, float v,
                     int anchoU, int altoV, int texAncho, int texAlto) {
        BufferedImage tex = textura(id);
        if (tex == null) {
            fill(x, y, x + ancho, y + alto, 0xFFF800F8);
            return;
        }
        double ex = (double) tex.getWidth() / texAncho;
        double ey = (double) tex.getHeight() / texAlto;
        int[] r = recorte();
        for (int py = Math.max(y, r[1]); py < Math.min(y + alto, r[3]); py++) {
            int ty = (int) ((v + (py - y + 0.5) * altoV / alto) * ey);
            for (int px = Math.max(x, r[0]); px < Math.min(x + ancho, r[2]); px++) {
                int tx = (int) ((u + (px - x + 0.5) * anchoU / ancho) * ex);
                if (tx >= 0 && ty >= 0 && tx < tex.getWidth() && ty < tex.getHeight()) {
                    mezclar(px, py, tex.getRGB(tx, ty));
                }
            }
        }
    }

    /** Primero la textura registrada (p. ej. una DynamicTexture), si no el PNG de los recursos; null si no hay. */
    private static BufferedImage textura(ResourceLocation id) {
        Minecraft mc = Minecraft.getInstance();
        AbstractTexture t = mc.getTextureManager().getTexture(id, null);
        if (t instanceof DynamicTexture d && d.getPixels() != null) {
            NativeImage n = d.getPixels();
            BufferedImage b = new BufferedImage(n.getWidth(), n.getHeight(), BufferedImage.TYPE_INT_ARGB);
            for (int y = 0; y < n.getHeight(); y++) {
                for (int x = 0; x < n.getWidth(); x++) {
                    // NativeImage guarda ABGR: se pasa a ARGB cambiando rojo por azul.
                    int p = n.getPixelRGBA(x, y);
                    b.setRGB(x, y, p & 0xFF00FF00 | (p & 0xFF) << 16 | (p >> 16) & 0xFF);
                }
            }
            return b;
        }
        Optional<Resource> recurso = mc.getResourceManager().getResource(id);
        if (recurso.isEmpty()) return null;
        try (InputStream in = recurso.get().open()) {
            return ImageIO.read(in);
        } catch (IOException e) {
            return null;
        }
    }
}
