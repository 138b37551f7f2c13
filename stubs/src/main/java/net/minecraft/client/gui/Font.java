// Stand-in for Minecraft's Font (WelveZo test host): a fixed-width font, 6 px per character and 9 px per line.
package net.minecraft.client.gui;

public class Font {
    public final int lineHeight = 9;
    /** La letra de java.awt con la que GuiGraphics escribe: monoespaciada, 6 px de avance. */
    final java.awt.Font awt = new java.awt.Font(java.awt.Font.MONOSPACED, java.awt.Font.PLAIN, 10);

    public Font() {
    }

    public int width(String texto) {
        return 6 * texto.codePointCount(0, texto.length());
    }
}
