// Stand-in for Minecraft's EditBox (WelveZo test host): a one-line text field; typing and backspace work at the end.
package net.minecraft.client.gui.components;

import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private static final int TECLA_BORRAR = 259;

    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private Predicate<String> filter = Objects::nonNull;
    private Consumer<String> responder;
    private Component hint;
    private boolean editable = true;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public String getValue() {
        return value;
    }

    /** Cambia el texto si el filtro lo deja, cortado al largo maximo, y avisa al responder. */
    public void setValue(String nuevo) {
        if (!filter.test(nuevo)) return;
        cambiar(nuevo.length() > maxLength ? nuevo.substring(0, maxLength) : nuevo);
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) cambiar(value.substring(0, maxLength));
    }

    public void setFilter(Predicate<String> filter) {
        this.filter = filter;
    }

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    public void setHint(Component hint) {
        this.hint = hint;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    private boolean puedeEscribir() {
        return visible && isFocused() && editable;
    }

    private void cambiar(String nuevo) {
        value = nuevo;
        if (responder != null) responder.accept(nuevo);
    }

    @Override
    public boolean charTyped(char c, int mods) {
        if (!puedeEscribir()) return false;
        if (c < ' ' || c == 127 || c == '\u00a7') return false;
        if (value.length() >= maxLength) return true;
        String nuevo = value + c;
        if (filter.test(nuevo)) cambiar(nuevo);
        return true;
    }

    @Override
    public boolean keyPressed(int key, int scancode, int mods) {
        // Only backspace is handled here, and it always drops the last character; the game also
        // handles arrows, Home, End, Delete and copy and paste, and deletes at the cursor.
        if (!puedeEscribir() || key != TECLA_BORRAR) return false;
        if (!value.isEmpty()) {
            String nuevo = value.substring(0, value.length() - 1);
            if (filter.test(nuevo)) cambiar(nuevo);
        }
        return true;
    }

    @Override
    protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partial) {
        int x = getX();
        int y = getY();
        g.fill(x, y, x + width, y + height, isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
        g.fill(x + 1, y + 1, x + width - 1, y + height - 1, 0xFF000000);
        int ty = y + (height - 8) / 2;
        // With no cursor position and no scrolling, text wider than the box is simply clipped,
        // whereas the game scrolls to keep the cursor in view.
        g.enableScissor(x + 1, y + 1, x + width - 1, y + height - 1);
        if (value.isEmpty() && hint != null && !isFocused()) {
            g.drawString(font, hint, x + 4, ty, 0x555555);
        } else {
            int fin = g.drawString(font, value, x + 4, ty, editable ? 0xE0E0E0 : 0x707070);
            if (puedeEscribir()) g.drawString(font, "_", fin, ty, 0xD0D0D0);
        }
        g.disableScissor();
    }

    @Override
    public String describir() {
        return super.describir() + " valor=\"" + value + "\"" + (editable ? "" : " no-editable");
    }
}
