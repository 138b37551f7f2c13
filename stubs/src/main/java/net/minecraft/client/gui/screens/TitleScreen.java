// Stand-in for Minecraft's TitleScreen (WelveZo test host): the menu shown without a world, just its title.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class TitleScreen extends Screen {
    public TitleScreen() {
        super(Component.literal("Minecraft"));
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partial) {
        super.render(g, mouseX, mouseY, partial);
        g.drawCenteredString(font, title, width / 2, height / 4, 0xFFFFFF);
    }

    /** Sin mundo no hay a donde volver. */
    @Override
    public boolean shouldCloseOnEsc() {
        return false;
    }
}
