// Stand-in for Minecraft's AbstractWidget (WelveZo test host): a box on a screen with a label and clicks; tooltips are listed, not drawn.
package net.minecraft.client.gui.components;

import java.time.Duration;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.network.chat.Component;

public abstract class AbstractWidget implements Renderable, GuiEventListener, NarratableEntry {
    protected int width;
    protected int height;
    private int x;
    private int y;
    private Component message;
    public boolean visible = true;
    public boolean active = true;
    protected boolean isHovered;
    private boolean focused;
    private Tooltip tooltip;

    public AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    @Override
    public final void render(GuiGraphics g, int mouseX, int mouseY, float partial) {
        if (!visible) return;
        isHovered = mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
        // The game also updates the tooltip at this point; this stub never shows it.
        renderWidget(g, mouseX, mouseY, partial);
    }

    protected abstract void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partial);

    /** Escribe el texto centrado en la caja; si no entra, desde la izquierda y recortado a la caja. */
    protected static void renderScrollingString(GuiGraphics g, Font font, Component texto,
                                                int minX, int minY, int maxX, int maxY, int color) {
        int ancho = font.width(texto.getString());
        int y = (minY + maxY - font.lineHeight) / 2 + 1;
        if (ancho <= maxX - minX) {
            g.drawCenteredString(font, texto, (minX + maxX) / 2, y, color);
        } else {
            // The game scrolls an overlong label back and forth over time; here it stays fixed at
            // the left edge and is cut off.
            g.enableScissor(minX, minY, maxX, maxY);
            g.drawString(font, texto, minX, y, color);
            g.disableScissor();
        }
    }

    /** Clic izquierdo dentro de la caja de un control visible y activo. */
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (button != 0 || !isMouseOver(mouseX, mouseY)) return false;
        // Unlike the game, no click sound is played before onClick.
        onClick(mouseX, mouseY);
        return true;
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (button != 0 || !active || !visible) return false;
        onDrag(mouseX, mouseY, dragX, dragY);
        return true;
    }

    public void onClick(double mouseX, double mouseY) {
    }

    protected void onDrag(double mouseX, double mouseY, double dragX, double dragY) {
    }

    @Override
    public boolean isMouseOver(double mouseX, double mouseY) {
        return active && visible && mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
    }

    @Override
    public void setFocused(boolean focused) {
        this.focused = focused;
    }

    @Override
    public boolean isFocused() {
        return focused;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public void setY(int y) {
        this.y = y;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public Component getMessage() {
        return message;
    }

    public void setMessage(Component message) {
        this.message = message;
    }

    public void setTooltip(Tooltip tooltip) {
        this.tooltip = tooltip;
    }

    /** Sin puntero que se quede quieto, la ayuda no se muestra: la demora no se usa. */
    public void setTooltipDelay(Duration delay) {
    }

    /** Una linea para listar el control: clase, texto, caja y estado. */
    public String describir() {
        StringBuilder sb = new StringBuilder();
        sb.append(getClass().getSimpleName()).append(" \"").append(message.getString()).append("\" ")
                .append(x).append(',').append(y).append(' ').append(width).append('x').append(height);
        if (!visible) sb.append(" oculto");
        if (!active) sb.append(" inactivo");
        if (focused) sb.append(" enfocado");
        if (tooltip != null) sb.append(" ayuda=\"").append(tooltip.mensaje.getString().split("\n")[0]).append('"');
        return sb.toString();
    }
}
