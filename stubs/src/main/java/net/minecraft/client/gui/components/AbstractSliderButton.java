// Stand-in for Minecraft's AbstractSliderButton (WelveZo test host): a 0..1 slider set by clicking or dragging.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public abstract class AbstractSliderButton extends AbstractWidget {
    protected double value;

    public AbstractSliderButton(int x, int y, int width, int height, Component message, double value) {
        super(x, y, width, height, message);
        this.value = value;
    }

    protected abstract void updateMessage();

    protected abstract void applyValue();

    @Override
    public void onClick(double mouseX, double mouseY) {
        valorDesdeMouse(mouseX);
    }

    @Override
    protected void onDrag(double mouseX, double mouseY, double dragX, double dragY) {
        valorDesdeMouse(mouseX);
    }

    /** La perilla mide 8 px: el recorrido va de x + 4 a x + ancho - 4. */
    private void valorDesdeMouse(double mouseX) {
        double antes = value;
        value = Math.max(0.0, Math.min(1.0, (mouseX - (getX() + 4)) / (width - 8)));
        if (value != antes) applyValue();
        updateMessage();
    }

    /**
     * Plain filled rectangles replace the game's slider textures, and arrow keys leave the value
     * as is, unlike the game, where left and right nudge it.
     */
    @Override
    protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partial) {
        int x = getX();
        int y = getY();
        g.fill(x, y, x + width, y + height, 0xFF000000);
        g.fill(x + 1, y + 1, x + width - 1, y + height - 1, 0xFF2C2C2C);
        int perilla = x + (int) (value * (width - 8));
        g.fill(perilla, y, perilla + 8, y + height, isHovered && active ? 0xFFFFFFFF : 0xFFA0A0A0);
        g.fill(perilla + 1, y + 1, perilla + 7, y + height - 1, 0xFF6C6C6C);
        renderScrollingString(g, Minecraft.getInstance().font, getMessage(), x + 2, y, x + width - 2, y + height,
                active ? 0xFFFFFF : 0xA0A0A0);
    }

    @Override
    public String describir() {
        return super.describir() + String.format(java.util.Locale.ROOT, " valor=%.3f", value);
    }
}
