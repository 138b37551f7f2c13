// Stand-in for Minecraft's client main class (WelveZo test host): loads the mods as NeoForge's loader would and plays typed commands.
package net.minecraft.client.main;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.serialization.Lifecycle;
import com.replaymod.simplepathing.ReplayModSimplePathing;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPresets;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.loading.mixin.CargadorTejido;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;

/**
 * Unlike the vanilla client entry point, which parses launch options and runs the game's own loop,
 * this class plays scripted text commands against the client and also finds, constructs and
 * registers the mods itself, which NeoForge's loader does for the real game.
 */
public final class Main {
    private static final Pattern MOD_ID = Pattern.compile("^\\s*modId\\s*=\\s*\"([^\"]+)\"", Pattern.MULTILINE);
    private static final Pattern MIXIN_PACKAGE = Pattern.compile("\"package\"\\s*:\\s*\"([^\"]+)\"");

    /** The commands that act on the open screen. */
    private static final List<String> SCREEN_COMMANDS = List.of("button", "click", "drag", "scroll", "type", "esc");

    private final Minecraft mc;
    private final List<KeyMapping> keyMappings = new ArrayList<>();
    private final CommandDispatcher<CommandSourceStack> clientCommands = new CommandDispatcher<>();

    private Main(Minecraft mc) {
        this.mc = mc;
    }

    /** Usage: Main [--gameDir DIR] [--dh] [COMMANDS_FILE]; without a file, commands come from standard input. */
    public static void main(String[] args) throws Exception {
        if (!(Main.class.getClassLoader() instanceof CargadorTejido)) {
            // The game runs in the loader that applies the mods' mixins, as NeoForge's does.
            CargadorTejido loader = new CargadorTejido(Main.class.getClassLoader());
            Thread.currentThread().setContextClassLoader(loader);
            Class.forName(Main.class.getName(), true, loader).getMethod("main", String[].class)
                    .invoke(null, (Object) args);
            return;
        }
        Path gameDir = Path.of("run");
        Path file = null;
        boolean dh = false;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--gameDir" -> gameDir = Path.of(args[++i]);
                case "--dh" -> dh = true;
                default -> file = Path.of(args[i]);
            }
        }
        Main main = start(gameDir, dh);
        // Commands are read one per line from the given file or standard input until the input
        // ends or the client stops running; the vanilla entry point takes no such input.
        try (BufferedReader in = file == null
                ? new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))
                : Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            String line;
            while (main.mc.isRunning() && (line = in.readLine()) != null) {
                main.run(line);
            }
        }
    }

    /** Starts the client: the buses, the mods, their key mappings and client commands, then the title screen. */
    public static Main start(Path gameDir, boolean distantHorizons) throws IOException {
        Files.createDirectories(gameDir);
        IEventBus modBus = BusBuilder.builder().markerType(IModBusEvent.class).build();
        IEventBus gameBus = BusBuilder.builder().classChecker(type -> {
            if (IModBusEvent.class.isAssignableFrom(type)) {
                throw new IllegalArgumentException("The game bus does not accept mod-bus events: " + type.getName());
            }
        }).build();
        Minecraft mc = new Minecraft(gameDir.toAbsolutePath().toFile(), modBus, gameBus);
        Main main = new Main(mc);
        Language.getInstance().load("minecraft");
        if (distantHorizons) {
            ModList.get().add("distanthorizons");
        }
        main.loadMods();
        modBus.post(new RegisterKeyMappingsEvent(main.keyMappings));
        gameBus.post(new RegisterClientCommandsEvent(main.clientCommands));
        main.printControls();
        mc.setScreen(null);
        return main;
    }

    public Minecraft minecraft() {
        return mc;
    }

    /**
     * Only the first modId of each neoforge.mods.toml is read here, so a file listing several mods
     * yields one, while NeoForge loads every entry; each class of the mod's jar or folder, mixin
     * packages aside, is loaded to read its annotations, where NeoForge scans class files without
     * loading them.
     */
    private void loadMods() throws IOException {
        for (URL url : Collections.list(Main.class.getClassLoader().getResources("META-INF/neoforge.mods.toml"))) {
            String toml = new String(url.openStream().readAllBytes(), StandardCharsets.UTF_8);
            Matcher m = MOD_ID.matcher(toml);
            if (!m.find()) {
                continue;
            }
            String modId = m.group(1);
            ModList.get().add(modId);
            Language.getInstance().load(modId);
            for (Class<?> c : classesOf(url, toml)) {
                Mod mod = c.getAnnotation(Mod.class);
                if (mod != null && mod.value().equals(modId) && List.of(mod.dist()).contains(Dist.CLIENT)) {
                    construct(c, modId);
                }
            }
            for (Class<?> c : classesOf(url, toml)) {
                EventBusSubscriber sub = c.getAnnotation(EventBusSubscriber.class);
                if (sub == null || !List.of(sub.value()).contains(Dist.CLIENT)) {
                    continue;
                }
                try {
                    (sub.bus() == EventBusSubscriber.Bus.MOD ? mc.modBus : mc.gameBus).register(c);
                } catch (RuntimeException e) {
                    System.out.println("[loader] error: " + c.getName() + " could not be registered: " + e.getMessage());
                }
            }
        }
    }

    private void construct(Class<?> c, String modId) {
        try {
            for (Constructor<?> k : c.getConstructors()) {
                Class<?>[] p = k.getParameterTypes();
                Object[] a = new Object[p.length];
                for (int i = 0; i < p.length; i++) {
                    a[i] = p[i] == IEventBus.class ? mc.modBus
                            : p[i] == ModContainer.class ? new ModContainer(modId, mc.modBus)
                            : p[i] == Dist.class ? Dist.CLIENT : null;
                }
                k.newInstance(a);
                return;
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("could not construct " + c.getName(), e);
        }
    }

    /** Every class of the jar or folder that holds this mods.toml, but its mixins, which are never loaded. */
    private static List<Class<?>> classesOf(URL tomlUrl, String toml) throws IOException {
        String s = tomlUrl.toString();
        String rootUrl = s.substring(0, s.length() - "META-INF/neoforge.mods.toml".length());
        List<Class<?>> out = new ArrayList<>();
        FileSystem fs = null;
        try {
            Path root;
            if (rootUrl.startsWith("jar:")) {
                fs = FileSystems.newFileSystem(Path.of(new java.net.URI(rootUrl.substring(4, rootUrl.length() - 2))));
                root = fs.getPath("/");
            } else {
                root = Path.of(new java.net.URI(rootUrl));
            }
            List<String> names = new ArrayList<>();
            try (Stream<Path> files = Files.walk(root)) {
                files.filter(p -> p.toString().endsWith(".class") && !p.toString().endsWith("module-info.class"))
                        .forEach(p -> names.add(root.relativize(p).toString().replace('/', '.').replace('\\', '.')
                                .replaceAll("\\.class$", "")));
            }
            Collections.sort(names);
            List<String> mixins = new ArrayList<>();
            Matcher config = CargadorTejido.CONFIG.matcher(toml);
            while (config.find()) {
                Matcher m = MIXIN_PACKAGE.matcher(Files.readString(root.resolve(config.group(1))));
                if (m.find()) {
                    mixins.add(m.group(1) + ".");
                }
            }
            for (String n : names) {
                if (mixins.stream().anyMatch(n::startsWith)) {
                    continue;
                }
                out.add(Class.forName(n, false, Main.class.getClassLoader()));
            }
        } catch (URISyntaxException | ClassNotFoundException e) {
            throw new IOException(e);
        } finally {
            if (fs != null) {
                fs.close();
            }
        }
        return out;
    }

    private void printControls() {
        for (KeyMapping k : keyMappings) {
            System.out.println("[controls] " + Language.getInstance().getOrDefault(k.getCategory()) + " | "
                    + Language.getInstance().getOrDefault(k.getName()) + " (" + k.getName() + ") = "
                    + k.getKey().getName());
        }
    }

    /** Plays one typed command. */
    public void run(String line) {
        String t = line.trim();
        if (t.isEmpty() || t.startsWith("#")) {
            return;
        }
        String[] w = t.split("\\s+", 2);
        String rest = w.length > 1 ? w[1] : "";
        if (mc.screen == null && SCREEN_COMMANDS.contains(w[0])) {
            System.out.println("[screen] none");
            return;
        }
        switch (w[0]) {
            case "play" -> play();
            case "tick" -> {
                int n = rest.isEmpty() ? 1 : Integer.parseInt(rest);
                for (int i = 0; i < n && mc.isRunning(); i++) {
                    mc.tick();
                }
            }
            case "key" -> key(rest);
            case "chat" -> chat(rest);
            case "look" -> look(rest);
            case "screen" -> System.out.println(mc.screen == null ? "[screen] none" : "[screen] " + mc.screen.describir());
            case "button" -> button(rest);
            case "click" -> {
                double[] a = numbers(rest);
                int b = a.length > 2 ? (int) a[2] : 0;
                mc.screen.mouseClicked(a[0], a[1], b);
                mc.screen.mouseReleased(a[0], a[1], b);
            }
            case "drag" -> drag(numbers(rest));
            case "scroll" -> {
                double[] a = numbers(rest);
                mc.screen.mouseScrolled(a[0], a[1], 0, a[2]);
            }
            case "type" -> {
                for (char ch : rest.toCharArray()) {
                    mc.screen.charTyped(ch, 0);
                }
            }
            case "esc" -> mc.screen.keyPressed(256, 0, 0);
            case "screenshot" -> Screenshot.grab(mc.gameDirectory, rest, mc.getMainRenderTarget(),
                    m -> System.out.println("[client] " + m.getString()));
            case "replay" -> replay(rest);
            case "mine" -> mine(rest);
            case "leave" -> mc.salirDelMundo();
            case "quit" -> {
                mc.salirDelMundo();
                mc.stop();
            }
            default -> System.out.println("[client] unknown command: " + w[0]);
        }
    }

    private static double[] numbers(String s) {
        String[] w = s.trim().split("\\s+");
        double[] out = new double[w.length];
        for (int i = 0; i < w.length; i++) {
            out[i] = Double.parseDouble(w[i]);
        }
        return out;
    }

    /** Turns the player's view to a point, so the crosshair picks what is there. */
    private void look(String rest) {
        double[] p = numbers(rest);
        Vec3 eye = mc.player.getEyePosition();
        double dx = p[0] - eye.x;
        double dy = p[1] - eye.y;
        double dz = p[2] - eye.z;
        float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
        float pitch = (float) Math.toDegrees(-Math.atan2(dy, Math.sqrt(dx * dx + dz * dz)));
        mc.player.moveTo(mc.player.getX(), mc.player.getY(), mc.player.getZ(), yaw, pitch);
    }

    /** The player breaks the block, its cracks growing one stage a tick as the game shows them, then it is gone. */
    private void mine(String rest) {
        if (mc.level == null) {
            System.out.println("[client] not in a world");
            return;
        }
        double[] p = numbers(rest);
        BlockPos pos = BlockPos.containing(p[0], p[1], p[2]);
        for (int stage = 0; stage < 10 && mc.isRunning(); stage++) {
            mc.levelRenderer.destroyBlockProgress(mc.player.getId(), pos, stage);
            mc.tick();
        }
        mc.levelRenderer.destroyBlockProgress(mc.player.getId(), pos, -1);
        mc.getSingleplayerServer().overworld().setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
    }

    /** Clicks the first widget of the open screen whose label starts with the text. */
    private void button(String label) {
        for (GuiEventListener l : mc.screen.children()) {
            if (l instanceof AbstractWidget w && w.visible && w.getMessage().getString().startsWith(label)) {
                double x = w.getX() + w.getWidth() / 2.0;
                double y = w.getY() + w.getHeight() / 2.0;
                mc.screen.mouseClicked(x, y, 0);
                if (mc.screen != null) {
                    mc.screen.mouseReleased(x, y, 0);
                }
                return;
            }
        }
        System.out.println("[client] no button starting with " + label);
    }

    /** Opens Replay's path editor and plays its camera path, or stops it and closes the editor. */
    private static void replay(String what) {
        switch (what) {
            case "start" -> ReplayModSimplePathing.instance.startPath();
            case "stop" -> ReplayModSimplePathing.instance.stopPath();
            default -> System.out.println("[client] unknown replay command: " + what);
        }
    }

    private void drag(double[] a) {
        int b = a.length > 4 ? (int) a[4] : 0;
        mc.screen.mouseClicked(a[0], a[1], b);
        int steps = 8;
        for (int i = 1; i <= steps; i++) {
            double x = a[0] + (a[2] - a[0]) * i / steps;
            double y = a[1] + (a[3] - a[1]) * i / steps;
            mc.screen.mouseDragged(x, y, b, (a[2] - a[0]) / steps, (a[3] - a[1]) / steps);
        }
        mc.screen.mouseReleased(a[2], a[3], b);
    }

    private void play() {
        GameRules rules = new GameRules();
        LevelSettings settings = new LevelSettings("Nuevo mundo", GameType.CREATIVE, false, Difficulty.PEACEFUL,
                true, rules, WorldDataConfiguration.DEFAULT, Lifecycle.stable());
        mc.createWorldOpenFlows().createFreshLevel("Nuevo mundo", settings, new WorldOptions(0L, false, false),
                reg -> reg.registryOrThrow(Registries.WORLD_PRESET).getHolderOrThrow(WorldPresets.FLAT).value()
                        .createWorldDimensions(), mc.screen);
    }

    private void key(String name) {
        for (KeyMapping k : keyMappings) {
            if (k.getName().equals(name)) {
                k.press();
                return;
            }
        }
        if (name.length() == 1) {
            KeyMapping.click(InputConstants.Type.KEYSYM.getOrCreate(Character.toUpperCase(name.charAt(0))));
            return;
        }
        System.out.println("[client] no key mapping named " + name);
    }

    private void chat(String text) {
        if (!text.startsWith("/")) {
            System.out.println("[chat] <Dev> " + text);
            return;
        }
        String cmd = text.substring(1);
        CommandSourceStack source = new CommandSourceStack(mc.getSingleplayerServer(), false);
        if (clientCommands.knows(cmd)) {
            try {
                clientCommands.execute(cmd, source);
            } catch (CommandSyntaxException e) {
                source.sendFailure(Component.literal(e.getMessage()));
                source.sendFailure(Component.literal(cmd + "<--[HERE]"));
            }
        } else if (mc.getSingleplayerServer() != null) {
            mc.getSingleplayerServer().getCommands().performPrefixedCommand(
                    mc.getSingleplayerServer().createCommandSourceStack(), cmd);
        } else {
            source.sendFailure(Component.literal("Unknown or incomplete command, see below for error"));
            source.sendFailure(Component.literal(cmd + "<--[HERE]"));
        }
    }
}
