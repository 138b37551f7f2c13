/*
 * Waiting screen that, on every frame, polls `ExportPorLotes` for its stage, detail, progress and
 * error, and draws them as a line, a bar and a status message. The only control is a two-click
 * cancel button that calls `lotes.cancelar`. The screen never closes itself, and Esc is disabled.
 */
package dev.welvezo.mapa;

import dev.welvezo.world.ExportPorLotes;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Pantalla de espera mientras se exporta la escena: muestra la etapa, el
 * detalle y el avance, y permite cancelar con dos clics.
 */
public final class PantallaExportando extends Screen {

    private final ExportPorLotes lotes;
    /**
     * Arms the cancel button after the first click; it stays armed.
     */
    private boolean confirmando;
    private Button cancelar;

    public PantallaExportando(ExportPorLotes lotes) {
        super(Component.literal("WelveZo: exportando la escena"));
        this.lotes = lotes;
    }

    @Override
    protected void init() {
        cancelar = addRenderableWidget(Button.builder(textoCancelar(), b -> {
            if (!confirmando) {
                confirmando = true;
                b.setMessage(textoCancelar());
                return;
            }
            // The second and later clicks only ask `lotes` to cancel; the screen stays open.
            lotes.cancelar();
        }).bounds(width / 2 - 100, height / 2 + 50, 200, 20).build());
    }

    private Component textoCancelar() {
        return confirmando
                ? Component.literal("Seguro? Se pierde la toma: clic otra vez")
                        .withStyle(ChatFormatting.RED)
                : Component.literal("Cancelar exportacion");
    }

    @Override public boolean isPauseScreen() { return true; }
    /** Esc no cierra: se espera o se cancela con el boton. */
    @Override public boolean shouldCloseOnEsc() { return false; }

    @Override
    public void render(GuiGraphics g, int mx, int my, float partial) {
        super.render(g, mx, my, partial);
        int cx = width / 2;
        int y = height / 2 - 30;
        g.drawCenteredString(font, title, cx, y, 0xFFFFFF);

        ExportPorLotes.Etapa e = lotes.etapa();
        // Una etapa no cuenta en el total, y el paso mostrado se topea en el total.
        int paso = e.ordinal();
        int total = ExportPorLotes.Etapa.values().length - 1;
        String linea = "Etapa " + Math.min(paso + 1, total) + " de " + total + ": " + e.texto;
        String detalle = lotes.detalle();
        if (!detalle.isEmpty()) linea += " (" + detalle + ")";
        g.drawCenteredString(font, linea, cx, y + 20, 0xE0E0E0);

        int ancho = Math.min(300, width - 60);
        int x0 = cx - ancho / 2;
        int barraY = y + 40;
        g.fill(x0 - 1, barraY - 1, x0 + ancho + 1, barraY + 11, 0xFF303030);
        // Progress is clamped to 0..1 and scaled to the bar width; e.g. 0.5 on a 300 px bar fills
        // 150 px.
        g.fill(x0, barraY, x0 + (int) (ancho * Math.max(0f, Math.min(1f, lotes.avance()))),
               barraY + 10, 0xFF55AAFF);

        // When `lotes` reports an error, its message replaces the do-not-close hint.
        if (lotes.error() != null) {
            g.drawCenteredString(font, "Fallo: " + lotes.error().getMessage(), cx, barraY + 24, 0xFF6060);
        } else {
            g.drawCenteredString(font, "No cierres el juego", cx, barraY + 24, 0x909090);
        }
    }
}
