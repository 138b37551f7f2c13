// Stand-in for Minecraft's Screenshot (WelveZo test host): saves the open screen, drawn at window size, as a PNG.
package net.minecraft.client;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

import com.mojang.blaze3d.pipeline.RenderTarget;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class Screenshot {
    private Screenshot() {
    }

    /** Guarda gameDir/screenshots/name (con ".png" si le falta) y avisa con el mensaje del juego. */
    public static void grab(File gameDir, String name, RenderTarget target, Consumer<Component> aviso) {
        String archivo = name.endsWith(".png") ? name : name + ".png";
        try {
            guardar(Minecraft.getInstance().screen, gameDir.toPath().resolve("screenshots").resolve(archivo));
            aviso.accept(Component.literal("Saved screenshot as " + archivo));
        } catch (IOException e) {
            aviso.accept(Component.literal("Couldn't save screenshot: " + e.getMessage()));
        }
    }

    /** Dibuja la pantalla (null: la ventana vacia, en negro) del tamaño de la ventana y la escribe como PNG. */
    public static void guardar(Screen pantalla, Path archivo) throws IOException {
        Minecraft mc = Minecraft.getInstance();
        GuiGraphics g = new GuiGraphics(mc.ventanaAncho, mc.ventanaAlto);
        // Sin puntero sobre la ventana: ningun control se dibuja resaltado.
        if (pantalla != null) pantalla.render(g, -1, -1, 0f);
        if (archivo.getParent() != null) Files.createDirectories(archivo.getParent());
        ImageIO.write(g.imagen(), "png", archivo.toFile());
    }
}
