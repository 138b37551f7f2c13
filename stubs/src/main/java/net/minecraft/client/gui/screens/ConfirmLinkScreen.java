// Stand-in for Minecraft's ConfirmLinkScreen (WelveZo test host): asks Yes/No before "opening" a web address.
package net.minecraft.client.gui.screens;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public class ConfirmLinkScreen extends Screen {
    private final Screen anterior;
    private final String url;

    private ConfirmLinkScreen(Screen anterior, String url) {
        super(Component.literal("Open this link?"));
        this.anterior = anterior;
        this.url = url;
    }

    /** La accion de un boton que abre esta pregunta; se vuelve a la pantalla anterior con cualquier respuesta. */
    public static Button.OnPress confirmLink(Screen anterior, String url) {
        return b -> Minecraft.getInstance().setScreen(new ConfirmLinkScreen(anterior, url));
    }

    @Override
    protected void init() {
        addRenderableWidget(Button.builder(Component.literal("Yes"), b -> {
            // Sin navegador: el juego lo abriria; aca se anuncia como una linea del chat.
            System.out.println("[chat] Opening link: " + url);
            onClose();
        }).bounds(width / 2 - 105, height / 2 + 10, 100, 20).build());
        addRenderableWidget(Button.builder(Component.literal("No"), b -> onClose())
                .bounds(width / 2 + 5, height / 2 + 10, 100, 20).build());
    }

    @Override
    public void onClose() {
        Minecraft.getInstance().setScreen(anterior);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partial) {
        super.render(g, mouseX, mouseY, partial);
        g.drawCenteredString(font, title, width / 2, height / 2 - 30, 0xFFFFFF);
        g.drawCenteredString(font, url, width / 2, height / 2 - 15, 0xA0A0FF);
    }
}
