// Stand-in for Minecraft's Screen (WelveZo test host): keeps its widgets, draws them and routes mouse and keys to them.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.network.chat.Component;

public abstract class Screen implements Renderable {
    private static final int TECLA_ESC = 256;

    protected final Component title;
    public int width;
    public int height;
    protected Font font;
    private final List<GuiEventListener> hijos = new ArrayList<>();
    private final List<Renderable> dibujables = new ArrayList<>();
    private GuiEventListener enfocado;
    /** Un clic izquierdo tomado por un hijo: los arrastres van a ese hijo hasta soltar. */
    private boolean arrastrando;

    protected Screen(Component title) {
        this.title = title;
    }

    /** Al abrirse o cambiar de tamaño: toma el tamaño y la letra, y arma los controles de cero. */
    public final void init(Minecraft mc, int width, int height) {
        this.width = width;
        this.height = height;
        this.font = mc.font;
        hijos.clear();
        dibujables.clear();
        enfocado = null;
        arrastrando = false;
        init();
    }

    protected void init() {
    }

    protected <T extends GuiEventListener & Renderable & NarratableEntry> T addRenderableWidget(T widget) {
        dibujables.add(widget);
        hijos.add(widget);
        return widget;
    }

    public List<? extends GuiEventListener> children() {
        return hijos;
    }

    /** Oscurece lo de atras y dibuja los controles en el orden en que se agregaron. */
    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partial) {
        g.fill(0, 0, width, height, 0xC0101010);
        for (Renderable r : dibujables) {
            r.render(g, mouseX, mouseY, partial);
        }
    }

    /** El primer hijo que toma el clic queda enfocado; un clic que nadie toma quita el foco. */
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        for (GuiEventListener h : hijos) {
            if (h.mouseClicked(mouseX, mouseY, button)) {
                enfocar(h);
                arrastrando = button == 0;
                return true;
            }
        }
        enfocar(null);
        return false;
    }

    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        return enfocado != null && arrastrando && button == 0
                && enfocado.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        arrastrando = false;
        return false;
    }

    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        return false;
    }

    public boolean keyPressed(int key, int scancode, int mods) {
        if (key == TECLA_ESC && shouldCloseOnEsc()) {
            onClose();
            return true;
        }
        return enfocado != null && enfocado.keyPressed(key, scancode, mods);
    }

    public boolean charTyped(char c, int mods) {
        return enfocado != null && enfocado.charTyped(c, mods);
    }

    private void enfocar(GuiEventListener h) {
        if (enfocado != null) enfocado.setFocused(false);
        enfocado = h;
        if (h != null) h.setFocused(true);
    }

    public void onClose() {
        Minecraft.getInstance().setScreen(null);
    }

    /** Llamado cuando otra pantalla (o ninguna) toma su lugar. */
    public void removed() {
    }

    public boolean isPauseScreen() {
        return true;
    }

    public boolean shouldCloseOnEsc() {
        return true;
    }

    /** La pantalla y sus controles, uno por linea, para listarlos desde la consola del juego. */
    public String describir() {
        StringBuilder sb = new StringBuilder();
        sb.append(getClass().getSimpleName()).append(" \"").append(title.getString()).append("\" ")
                .append(width).append('x').append(height);
        for (GuiEventListener h : hijos) {
            sb.append("\n  ").append(h instanceof AbstractWidget w ? w.describir() : h.getClass().getSimpleName());
        }
        return sb.toString();
    }
}
