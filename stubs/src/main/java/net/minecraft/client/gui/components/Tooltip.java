// Stand-in for Minecraft's Tooltip (WelveZo test host): the help text a widget keeps (listed, not drawn).
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public class Tooltip {
    final Component mensaje;

    private Tooltip(Component mensaje) {
        this.mensaje = mensaje;
    }

    public static Tooltip create(Component mensaje) {
        return new Tooltip(mensaje);
    }
}
