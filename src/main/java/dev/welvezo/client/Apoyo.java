/*
 * Shows a two-line support notice in the chat when a recorded scene ends, at most once per session
 * and only while it is not turned off. The off flag lives in a small JSON config file that is read
 * lazily, once, on first use. Both the notice and the client command go through leer first, so the
 * stored value is known before anything is decided. The three static flags are shared by both
 * paths.
 */
package dev.welvezo.client;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.welvezo.WelveZo;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;

/**
 * El mensaje de apoyo al proyecto al terminar una escena grabada: un mensaje y una línea con dos
 * links (YouTube y Ko-fi) y un "no mostrar más" que lo apaga. Sale como mucho una vez por sesión; si
 * está apagado se guarda en config/welvezo2-apoyo.json, y {@code /welvezo support off|on} lo apaga o
 * lo vuelve a prender desde el chat.
 */
@EventBusSubscriber(modid = "welvezo2", value = Dist.CLIENT)
public final class Apoyo {

    public static final String YOUTUBE = "https://videos.example/@canal-demo";
    public static final String KOFI = "https://apoyo.example/canal-demo";

    /**
     * Set before the read is attempted, so the file is read at most once per run, even when
     * reading fails.
     */
    private static boolean leido;
    private static boolean apagado;
    /**
     * Kept only in memory and never saved, so the notice can appear again after a restart.
     */
    private static boolean mostradoEstaSesion;

    private Apoyo() {}

    /** Se llama al cerrar una escena grabada. Solo avisa si no se apagó y no salió ya esta sesión. */
    public static void alTerminarEscena(Minecraft mc) {
        leer();
        // With no player the method returns before marking the notice as shown, so a later scene
        // end can still show it.
        if (apagado || mostradoEstaSesion || mc.player == null) {
            return;
        }
        mostradoEstaSesion = true;
        mc.player.displayClientMessage(Component.translatable("welvezo.apoyo.mensaje")
                .withStyle(ChatFormatting.GOLD), false);
        // The last piece runs the same command registered below when clicked, so clicking it turns
        // the notice off and saves that choice.
        MutableComponent links = Component.empty()
                .append(link("welvezo.apoyo.youtube", YOUTUBE, ChatFormatting.RED)).append("  ")
                .append(link("welvezo.apoyo.kofi", KOFI, ChatFormatting.AQUA)).append("  ")
                .append(Component.translatable("welvezo.apoyo.no_mostrar").withStyle(Style.EMPTY
                        .withColor(ChatFormatting.DARK_GRAY)
                        .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/welvezo support off"))
                        .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                                Component.translatable("welvezo.apoyo.no_mostrar_ayuda")))));
        mc.player.displayClientMessage(links, false);
    }

    /**
     * Builds bold, coloured translated text that opens the given URL on click and shows the raw
     * URL on hover.
     */
    private static MutableComponent link(String clave, String url, ChatFormatting color) {
        return Component.translatable(clave).withStyle(Style.EMPTY.withColor(color).withBold(true)
                .withClickEvent(new ClickEvent(ClickEvent.Action.OPEN_URL, url))
                .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, Component.literal(url))));
    }

    // ---- /welvezo support off | on ----

    @SubscribeEvent
    public static void comandos(RegisterClientCommandsEvent event) {
        // Both branches of the welvezo support command return 1, the usual count of a successful
        // command.
        event.getDispatcher().register(Commands.literal("welvezo")
                .then(Commands.literal("support")
                        .then(Commands.literal("off").executes(c -> {
                            poner(true);
                            c.getSource().sendSystemMessage(Component.translatable("welvezo.apoyo.apagado"));
                            return 1;
                        }))
                        .then(Commands.literal("on").executes(c -> {
                            poner(false);
                            c.getSource().sendSystemMessage(Component.translatable("welvezo.apoyo.prendido"));
                            return 1;
                        }))));
    }

    // ---- config/welvezo2-apoyo.json: { "ocultar": bool } ----

    private static Path ruta() {
        return FMLPaths.CONFIGDIR.get().resolve("welvezo2-apoyo.json");
    }

    /**
     * A missing file leaves apagado false, and a missing "ocultar" key also counts as false. Any
     * exception is only logged and keeps the current value, and because leido is already true the
     * read is not retried.
     */
    private static synchronized void leer() {
        if (leido) {
            return;
        }
        leido = true;
        try {
            Path p = ruta();
            if (Files.isRegularFile(p)) {
                JsonObject o = JsonParser.parseString(Files.readString(p, StandardCharsets.UTF_8)).getAsJsonObject();
                apagado = o.has("ocultar") && o.get("ocultar").getAsBoolean();
            }
        } catch (Exception e) {
            WelveZo.LOG.warn("no se pudo leer config/welvezo2-apoyo.json", e);
        }
    }

    /**
     * Calling leer first matters: otherwise a later first read would overwrite the value set here
     * with the old one from disk. The flag changes in memory before the write, so it holds for
     * this session even if saving fails. The file is rewritten whole, with only the "ocultar" key.
     */
    private static synchronized void poner(boolean ocultar) {
        leer();
        apagado = ocultar;
        try {
            JsonObject o = new JsonObject();
            o.addProperty("ocultar", ocultar);
            // Creates the config folder if it is missing, so the write does not fail on a fresh
            // install.
            Files.createDirectories(ruta().getParent());
            Files.writeString(ruta(), o.toString(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            WelveZo.LOG.warn("no se pudo guardar config/welvezo2-apoyo.json", e);
        }
    }
}
