/*
 * Drives an in-game test from client ticks as a step machine: `paso` picks the step and `ticks`
 * counts ticks since that step began, so each step acts at fixed tick counts. The steps run in a
 * fixed order: make a flat world, summon animals, check the map screen and its wheel scrolling,
 * record a take with a pause, export it and read its manifest, cancel two takes, then record with
 * a 2 s limit. Each result goes through chequear into the counters and the summary list.
 * escenasAntes snapshots the scene folders before takes, so a new folder, or the lack of one, can
 * be detected. The last step, the step 8 timeout and any exception all end in terminar, which logs
 * the summary and stops the client.
 */
package dev.welvezo.world;

import com.mojang.serialization.Lifecycle;

import dev.welvezo.WelveZo;
import dev.welvezo.client.Keys;
import dev.welvezo.mapa.OpcionesGrabacion;
import dev.welvezo.mapa.PantallaMapa;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.core.BlockPos;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * Prueba dentro del juego de verdad: el mapa O con sus dos botones con logo,
 * los botones del pie al rodar la rueda, y la grabacion de la escena con una pausa a
 * mitad de camino, las cancelaciones y el limite de tiempo.
 *
 * <p>Se prende con -Dwelvezo.p35test=true; sin la propiedad es inerte.
 */
@EventBusSubscriber(modid = "welvezo2", value = Dist.CLIENT)
public final class P35Test {

    /**
     * Read once when the class loads; Boolean.getBoolean is true only when the system property
     * equals "true", otherwise every tick returns at once.
     */
    private static final boolean ENABLED = Boolean.getBoolean("welvezo.p35test");

    /**
     * Current step; terminar sets it to -1 so no later tick runs anything.
     */
    private static int paso = 0;
    /**
     * onTick increments this before calling correr and siguiente resets it to 0, so a check
     * written as ticks == 5 runs on the fifth tick of its step.
     */
    private static int ticks;
    private static int ok, fallos;
    /**
     * Each result line, kept in order so terminar can print the whole run at the end.
     */
    private static final List<String> resumen = new ArrayList<>();

    /**
     * Snapshot of the scene folders, taken at the end of step 3 and after the export in step 5;
     * nueva and the folder counts in steps 6 and 7 compare against it.
     */
    private static List<Path> escenasAntes;

    private P35Test() {
    }

    /**
     * Both prefixes are six characters wide, so the descriptions line up in the log.
     */
    private static void chequear(boolean bien, String que) {
        if (bien) ok++;
        else      fallos++;
        String l = (bien ? "OK    " : "FALLO ") + que;
        resumen.add(l);
        WelveZo.LOG.info("[p35] {}", l);
    }

    /** Presiona una tecla del mapeo, como si el usuario la hubiera apretado. */
    private static void apretar(net.minecraft.client.KeyMapping k) {
        // Registers one press on the mapping bound to that key; the mod's key handling picks it up
        // on a later tick, which is why each check waits a few ticks after pressing.
        net.minecraft.client.KeyMapping.click(k.getKey());
    }

    @SubscribeEvent
    public static void onTick(ClientTickEvent.Post event) {
        if (!ENABLED || paso < 0) return;
        Minecraft mc = Minecraft.getInstance();
        ticks++;
        // Any exception records a failure and ends the run, instead of repeating the same broken
        // step every tick.
        try {
            correr(mc);
        } catch (Exception e) {
            WelveZo.LOG.error("[p35] excepcion en el paso {}", paso, e);
            chequear(false, "sin excepciones (paso " + paso + ": " + e + ")");
            terminar(mc);
        }
    }

    private static void siguiente() {
        paso++;
        ticks = 0;
    }

    private static void correr(Minecraft mc) throws Exception {
        switch (paso) {
            // 0) menu -> mundo plano quieto
            case 0 -> {
                // Waits for the title screen so the game has finished loading before a world is
                // created.
                if (mc.screen instanceof TitleScreen) {
                    crearMundo(mc);
                    siguiente();
                }
            }

            // 1) el mundo: unas vacas y ovejas para el rebaño
            case 1 -> {
                // Waits 60 ticks after the player exists so the integrated server is ready to take
                // commands.
                if (mc.level != null && mc.player != null && ticks > 60) {
                    comando(mc, "time set noon");
                    BlockPos p = mc.player.blockPosition();
                    // Six cows at x+3..x+8 and three sheep at x-3..x-5: nine animals, the count
                    // that step 5 requires in the export.
                    for (int i = 0; i < 6; i++)
                        comando(mc, "summon minecraft:cow " + (p.getX() + 3 + i) + " " + p.getY() + " " + (p.getZ() + 3));
                    for (int i = 0; i < 3; i++)
                        comando(mc, "summon minecraft:sheep " + (p.getX() - 3 - i) + " " + p.getY() + " " + (p.getZ() - 3));
                    siguiente();
                }
            }

            // 2) el mapa O: dos botones con su logo, y el pie alcanzable con la rueda
            case 2 -> {
                if (ticks > 40) {
                    mc.setScreen(new PantallaMapa());
                    siguiente();
                }
            }
            case 3 -> {
                // Buttons are counted by simple class name, so a renamed class gives 0 and fails
                // the check.
                if (ticks == 20) {
                    long iconos = mc.screen.children().stream()
                            .filter(c -> c.getClass().getSimpleName().equals("BotonConIcono")).count();
                    chequear(iconos == 2, "mapa O: 2 botones con logo (hay " + iconos + ")");
                    captura(mc, "p35-mapa.png");
                }
                if (ticks == 22) {
                    // treinta vueltas de rueda hacia abajo sobre la columna de Guardar
                    net.minecraft.client.gui.components.Button g = botonQueEmpieza(mc, "Guardar opciones");
                    net.minecraft.client.gui.components.Button yt = botonQueEmpieza(mc, "YouTube");
                    WelveZo.LOG.info("[p35] ventana {}x{}; Guardar visible={} (y={}), YouTube visible={}",
                            mc.screen.width, mc.screen.height,
                            g != null && g.visible, g == null ? -1 : g.getY(), yt != null && yt.visible);
                    // Thirty downward notches (vertical delta -1) at 5 px inside Guardar's left
                    // edge and 20 px above the window bottom; without the button nothing scrolls
                    // and the tick 25 check fails.
                    if (g != null)
                        for (int i = 0; i < 30; i++)
                            mc.screen.mouseScrolled(g.getX() + 5, mc.screen.height - 20, 0, -1);
                }
                if (ticks == 25) {
                    // Guardar y los logos tienen que quedar dentro del alto de la ventana
                    net.minecraft.client.gui.components.Button g = botonQueEmpieza(mc, "Guardar opciones");
                    net.minecraft.client.gui.components.Button yt = botonQueEmpieza(mc, "YouTube");
                    net.minecraft.client.gui.components.Button kf = botonQueEmpieza(mc, "Ko-fi");
                    // A button fits when its bottom edge (y + height) is within the window, e.g. y
                    // 220 and height 20 in a 240-high window gives 240 and passes.
                    boolean guardarOk = g != null && g.visible && g.getY() + g.getHeight() <= mc.screen.height;
                    boolean logosOk = yt != null && kf != null && yt.visible && kf.visible
                            && yt.getY() + yt.getHeight() <= mc.screen.height;
                    chequear(guardarOk && logosOk, "mapa O: con la rueda se ven Guardar y los logos"
                            + " (Guardar y=" + (g == null ? -1 : g.getY()) + ", alto " + mc.screen.height + ")");
                    captura(mc, "p35-mapa-scroll.png");
                }
                // The snapshot is taken with the map closed and no limit set, just before the
                // first take.
                if (ticks == 30) {
                    mc.setScreen(null);
                    // sin tope para los pasos 4..7: el limite se prueba solo en el 8
                    OpcionesGrabacion.limitarTiempo = false;
                    escenasAntes = escenas(mc);
                    siguiente();
                }
            }

            // 4) la toma: J, unos instantes, U (pausa), unos instantes, U, seguir y J para parar
            case 4 -> {
                // Timeline at 20 ticks a second: ticks 5 to 50 recorded (about 2.25 s), 50 to 112
                // paused (about 3.1 s), 112 to 154 recorded (about 2.1 s). That gives the ~4 s
                // length and the ~3 s pause checked in step 5, against ~7.5 s if the pause were
                // kept.
                if (ticks == 5) apretar(Keys.WORLD);
                if (ticks == 10) chequear(WorldRecorder.busy(), "J empieza la toma");
                if (ticks == 50) apretar(Keys.PAUSAR);
                if (ticks == 52) chequear(WorldRecorder.pausada(), "U pone la toma en pausa");
                if (ticks == 112) apretar(Keys.PAUSAR);
                if (ticks == 114) chequear(WorldRecorder.busy() && !WorldRecorder.pausada(), "U otra vez: la toma sigue");
                if (ticks == 154) apretar(Keys.WORLD);
                if (ticks == 160) {
                    // paro la toma: sale la pantalla de elegir mobs, plegada
                    boolean elegir = mc.screen instanceof dev.welvezo.mapa.PantallaElegirMobs;
                    chequear(elegir, "al terminar sale la pantalla de elegir mobs");
                    if (elegir) {
                        dev.welvezo.mapa.PantallaElegirMobs p = (dev.welvezo.mapa.PantallaElegirMobs) mc.screen;
                        int tipos = p.tipos();
                        // Fully folded means one row per mob type, so rows must equal types.
                        chequear(p.filas() == tipos,
                                "elegir mobs arranca todo plegado (filas " + p.filas() + ", tipos " + tipos + ")");
                        captura(mc, "p35-mobs-plegado.png");
                    }
                }
                if (ticks == 170) {
                    // Starts the export from the chooser; if the chooser is not open, step 5 still
                    // advances and finds no new folder.
                    if (mc.screen instanceof dev.welvezo.mapa.PantallaElegirMobs p) p.exportar();
                    siguiente();
                }
            }

            // 5) la pantalla de progreso, y al terminar se exporta la escena
            case 5 -> {
                // Three ticks after exporting, the progress screen and pause are checked, then the
                // screen is closed on purpose to see whether it reopens.
                if (ticks == 3) {
                    chequear(mc.screen instanceof dev.welvezo.mapa.PantallaExportando,
                            "al exportar sale la pantalla de progreso");
                    chequear(mc.isPaused(), "el mundo en pausa mientras exporta (isPaused)");
                    captura(mc, "p35-exportando.png");
                    // que intente volver al juego: la pantalla de progreso no se va a ningun lado
                    mc.setScreen(null);
                }
                // This check only runs if the export is still going at tick 5; a faster export
                // skips it without a result.
                if (ticks == 5 && WorldRecorder.exportando())
                    chequear(mc.screen instanceof dev.welvezo.mapa.PantallaExportando,
                            "si se cierra la pantalla de progreso, vuelve (y con ella la pausa)");

                // Waits until the export has finished, then finds the one folder absent from the
                // snapshot.
                if (ticks > 5 && !WorldRecorder.exportando()) {
                    Path esc = nueva(mc);
                    chequear(esc != null, "la toma 1 se exporto (" + esc + ")");
                    if (esc != null) {
                        var m = com.google.gson.JsonParser.parseString(
                                java.nio.file.Files.readString(esc.resolve("escena.json"))).getAsJsonObject();
                        float dur = m.get("duracion").getAsFloat();
                        // A missing "pausas" array gives -1, which fails the pause check.
                        int pausas = m.has("pausas") ? m.getAsJsonArray("pausas").size() : -1;
                        // The single pause is read as a [start, end] pair in ticks and converted
                        // to seconds, e.g. [45, 107] gives 62 / 20 = 3.1 s.
                        float largo = pausas == 1
                                ? (m.getAsJsonArray("pausas").get(0).getAsJsonArray().get(1).getAsFloat()
                                - m.getAsJsonArray("pausas").get(0).getAsJsonArray().get(0).getAsFloat()) / 20f
                                : -1;
                        int ents = m.getAsJsonArray("entidades").size();
                        chequear(pausas == 1 && largo > 2.5f && largo < 3.5f,
                                "manifiesto: 1 pausa de ~3 s (pausas " + pausas + ", " + largo + " s)");
                        chequear(dur > 3.5f && dur < 5f,
                                "la escena dura ~4 s y no ~7 s: el tramo pausado no esta (" + dur + " s)");
                        chequear(ents >= 9, "entidades exportadas >= 9 (" + ents + ")");
                    }
                    // The new snapshot includes take 1, so the later cancel checks and nueva
                    // compare against it.
                    escenasAntes = escenas(mc);
                    siguiente();
                }
            }

            // 6) otra toma, y Cancelar en elegir mobs: el primer clic pide confirmar,
            //    el segundo cancela sin dejar carpeta de escena
            case 6 -> {
                if (ticks == 20) apretar(Keys.WORLD);
                if (ticks == 60) apretar(Keys.WORLD);
                if (ticks == 66) {
                    boolean elegir = mc.screen instanceof dev.welvezo.mapa.PantallaElegirMobs;
                    chequear(elegir, "toma 2: sale elegir mobs");
                    net.minecraft.client.gui.components.Button b = boton(mc, "Cancelar");
                    chequear(b != null, "elegir mobs tiene boton Cancelar");
                    if (b != null) {
                        // Between the two presses the export must still be running, since the
                        // first press only asks for confirmation.
                        b.onPress(); // el primer clic solo pide que se confirme...
                        chequear(WorldRecorder.exportando(), "el primer clic en Cancelar solo pide confirmar");
                        b.onPress(); // ...y el segundo la cancela
                    }
                }
                // Four ticks after the second press, the folder count must equal the snapshot:
                // cancelling leaves no scene folder.
                if (ticks == 70) {
                    chequear(!WorldRecorder.exportando(), "el segundo clic cancela la exportacion");
                    chequear(escenas(mc).size() == escenasAntes.size(),
                            "cancelar en elegir mobs no deja carpeta de escena (" + escenas(mc).size()
                                    + " vs " + escenasAntes.size() + ")");
                    siguiente();
                }
            }

            // 7) lo mismo desde la pantalla de progreso
            case 7 -> {
                if (ticks == 20) apretar(Keys.WORLD);
                if (ticks == 60) apretar(Keys.WORLD);
                // If the chooser is not open at tick 66, no export starts and the tick 67 lookup
                // finds no button, which records a failure.
                if (ticks == 66 && mc.screen instanceof dev.welvezo.mapa.PantallaElegirMobs p) {
                    p.exportar();
                }
                // ya esta la pantalla de progreso: dos clics en Cancelar exportacion
                if (ticks == 67) {
                    net.minecraft.client.gui.components.Button b = boton(mc, "Cancelar exportacion");
                    chequear(b != null, "la pantalla de progreso tiene Cancelar exportacion");
                    if (b != null) {
                        b.onPress();
                        // Second press, on the same tick as the first, confirms the cancel; any
                        // partial folder must be gone by tick 72.
                        b.onPress();
                    }
                }
                if (ticks == 72) {
                    chequear(!WorldRecorder.exportando(), "cancelar desde la pantalla de progreso corta la exportacion");
                    chequear(escenas(mc).size() == escenasAntes.size(),
                            "cancelar en progreso borra la escena a medias (" + escenas(mc).size()
                                    + " vs " + escenasAntes.size() + ")");
                    // ahora el tope: dos segundos y la toma se corta sola
                    OpcionesGrabacion.limitarTiempo = true;
                    // Sets the 2 s limit for the take in step 8.
                    OpcionesGrabacion.segundosLimite = 2;
                    siguiente();
                }
            }

            // 8) con limite, la toma se para sola y lleva a elegir mobs sin que se toque
            case 8 -> {
                // With a 2 s limit, a take started at tick 10 should stop around tick 50; anything
                // under 80 passes.
                if (ticks == 10) apretar(Keys.WORLD);
                if (ticks == 20) chequear(WorldRecorder.busy(), "toma 4 empezo con limite de 2 s");
                // The first tick where the recorder is idle and the chooser is showing ends the
                // step; break skips the timeout check below.
                if (ticks > 20 && ticks < 200 && !WorldRecorder.busy()
                        && mc.screen instanceof dev.welvezo.mapa.PantallaElegirMobs p) {
                    chequear(ticks < 80, "la toma se corto sola por el limite (a los " + ticks + " ticks)");
                    p.exportar();
                    siguiente();
                    break;
                }
                // 200 ticks is 10 s at 20 ticks a second; the run ends here if the limit never cut
                // the take.
                if (ticks == 200) {
                    chequear(false, "la toma se corto sola por el limite (sigue grabando a los 10 s)");
                    terminar(mc);
                }
            }

            // 9) y la escena de esos dos segundos quedo entera en disco
            case 9 -> {
                // Waits past tick 3 and for the export to finish before reading the manifest.
                if (ticks > 3 && !WorldRecorder.exportando()) {
                    Path esc = nueva(mc);
                    if (esc != null) {
                        float dur = com.google.gson.JsonParser.parseString(
                                java.nio.file.Files.readString(esc.resolve("escena.json")))
                                .getAsJsonObject().get("duracion").getAsFloat();
                        // Allows a few ticks of slack around the 2 s limit.
                        chequear(dur >= 1.9f && dur < 2.3f,
                                "con limite de 2 s la escena dura ~2 s (" + dur + " s)");
                    } else {
                        chequear(false, "la toma 4 se exporto");
                    }
                    // Restores the limit settings to off and 60 s before stopping.
                    OpcionesGrabacion.limitarTiempo = false;
                    OpcionesGrabacion.segundosLimite = 60;
                    terminar(mc);
                }
            }
        }
    }

    /**
     * Prints the counts and every line; paso = -1 halts onTick before mc.stop closes the client.
     */
    private static void terminar(Minecraft mc) {
        WelveZo.LOG.info("[p35] ==== RESUMEN: {} OK, {} FALLO ====", ok, fallos);
        for (String l : resumen) WelveZo.LOG.info("[p35]   {}", l);
        paso = -1;
        mc.stop();
    }

    // ---- ayudas -------------------------------------------------------------------------

    private static net.minecraft.client.gui.components.Button boton(Minecraft mc, String texto) {
        // Exact text match; the first matching button among the screen's children wins, and null
        // when no screen is open.
        if (mc.screen == null) return null;
        for (var c : mc.screen.children())
            if (c instanceof net.minecraft.client.gui.components.Button b
                    && b.getMessage().getString().equals(texto)) return b;
        return null;
    }

    /**
     * Prefix match, for labels that carry extra text after the name.
     */
    private static net.minecraft.client.gui.components.Button botonQueEmpieza(Minecraft mc, String texto) {
        if (mc.screen == null) return null;
        for (var c : mc.screen.children())
            if (c instanceof net.minecraft.client.gui.components.Button b
                    && b.getMessage().getString().startsWith(texto)) return b;
        return null;
    }

    /**
     * Only directories under welvezo-exports/escenas count. A missing folder gives an empty list
     * rather than an error.
     */
    private static List<Path> escenas(Minecraft mc) throws java.io.IOException {
        Path d = mc.gameDirectory.toPath().resolve("welvezo-exports").resolve("escenas");
        if (!java.nio.file.Files.isDirectory(d)) return new ArrayList<>();
        try (var s = java.nio.file.Files.list(d)) {
            // try-with-resources closes the directory stream; toList returns an unmodifiable list.
            return s.filter(java.nio.file.Files::isDirectory).toList();
        }
    }

    /**
     * Needs escenasAntes set first; returns the first folder not in the snapshot, or null when
     * there is none.
     */
    private static Path nueva(Minecraft mc) throws java.io.IOException {
        for (Path p : escenas(mc))
            if (!escenasAntes.contains(p)) return p;
        return null;
    }

    private static void comando(Minecraft mc, String cmd) {
        // Runs the command on the integrated server's thread with its output suppressed; this
        // needs a singleplayer world.
        var server = mc.getSingleplayerServer();
        server.execute(() -> server.getCommands().performPrefixedCommand(
                server.createCommandSourceStack().withSuppressedOutput(), cmd));
    }

    private static void captura(Minecraft mc, String nombre) {
        // Saves a screenshot of the main render target under the game directory and logs its name
        // once written.
        net.minecraft.client.Screenshot.grab(mc.gameDirectory, nombre, mc.getMainRenderTarget(),
                m -> WelveZo.LOG.info("[p35] captura {}", nombre));
    }

    private static void crearMundo(Minecraft mc) {
        // The timestamp makes a new world name on each run.
        String name = "welvezo-p35-" + System.currentTimeMillis();
        net.minecraft.world.level.GameRules rules = new net.minecraft.world.level.GameRules();
        // No natural spawns, daylight cycle or weather, so only the summoned animals appear and
        // the noon set by command holds.
        rules.getRule(net.minecraft.world.level.GameRules.RULE_DOMOBSPAWNING).set(false, null);
        rules.getRule(net.minecraft.world.level.GameRules.RULE_DAYLIGHT).set(false, null);
        rules.getRule(net.minecraft.world.level.GameRules.RULE_WEATHER_CYCLE).set(false, null);

        // Creative, not hardcore, peaceful, with commands allowed so comando works.
        net.minecraft.world.level.LevelSettings settings = new net.minecraft.world.level.LevelSettings(
                name,
                net.minecraft.world.level.GameType.CREATIVE,
                false,
                net.minecraft.world.Difficulty.PEACEFUL,
                true,
                rules,
                net.minecraft.world.level.WorldDataConfiguration.DEFAULT,
                Lifecycle.stable());

        // mundo plano con semilla fija
        net.minecraft.world.level.levelgen.WorldOptions options =
                new net.minecraft.world.level.levelgen.WorldOptions(1234L, false, false);

        // The dimensions come from the flat world preset in the registry, with seed 1234 and
        // neither structures nor a bonus chest.
        mc.createWorldOpenFlows().createFreshLevel(
                name, settings, options,
                registries -> registries.registryOrThrow(net.minecraft.core.registries.Registries.WORLD_PRESET)
                        .getHolderOrThrow(net.minecraft.world.level.levelgen.presets.WorldPresets.FLAT)
                        .value().createWorldDimensions(),
                new TitleScreen());
    }
}
