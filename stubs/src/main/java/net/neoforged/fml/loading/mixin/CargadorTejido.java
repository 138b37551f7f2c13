// Stand-in for NeoForge's transforming class loader (WelveZo test host): defines the game's and the mods' classes
// through Mixin's transformer, with the mixin configs that each mod's neoforge.mods.toml lists.
package net.neoforged.fml.loading.mixin;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

public final class CargadorTejido extends ClassLoader {
    static {
        registerAsParallelCapable();
    }

    private static final List<String> TEJIDOS = List.of("net.minecraft.", "com.mojang.", "net.neoforged.",
            "com.seibel.", "com.replaymod.", "dev.welvezo.");
    /** A mixin config that a neoforge.mods.toml lists. */
    public static final Pattern CONFIG = Pattern.compile("^\\s*config\\s*=\\s*\"([^\"]+)\"", Pattern.MULTILINE);
    private static IMixinTransformer transformer;
    /** The loader that Mixin's service reads classes and resources through. */
    static CargadorTejido activo;

    /** Also the JVM's system class loader when {@code -Djava.system.class.loader} names it. */
    public CargadorTejido(ClassLoader parent) {
        super(parent);
        activo = this;
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (!tejida(name)) {
            return super.loadClass(name, resolve);
        }
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            if (c == null) {
                byte[] bytes = bytesOf(name);
                if (bytes == null) {
                    return super.loadClass(name, resolve);
                }
                bytes = transformer().transformClassBytes(name, name, bytes);
                c = defineClass(name, bytes, 0, bytes.length);
            }
            if (resolve) {
                resolveClass(c);
            }
            return c;
        }
    }

    private static boolean tejida(String name) {
        if (name.startsWith(CargadorTejido.class.getPackageName() + ".")) {
            return false;
        }
        for (String p : TEJIDOS) {
            if (name.startsWith(p)) {
                return true;
            }
        }
        return false;
    }

    /** The class's bytes as the class path holds them, or null. */
    byte[] bytesOf(String name) throws ClassNotFoundException {
        try (InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class")) {
            return in == null ? null : in.readAllBytes();
        } catch (IOException e) {
            throw new ClassNotFoundException(name, e);
        }
    }

    /** Starts Mixin once, on the first class woven: CLIENT side, the mods' configs, then the DEFAULT phase. */
    private static synchronized IMixinTransformer transformer() {
        if (transformer == null) {
            MixinBootstrap.init();
            MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
            try {
                for (URL url : Collections.list(activo.getResources("META-INF/neoforge.mods.toml"))) {
                    Matcher m = CONFIG.matcher(new String(url.openStream().readAllBytes(), StandardCharsets.UTF_8));
                    while (m.find()) {
                        Mixins.addConfiguration(m.group(1));
                    }
                }
                Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
                gotoPhase.setAccessible(true);
                gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
                gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
            } catch (IOException | ReflectiveOperationException e) {
                throw new IllegalStateException("Mixin could not be started", e);
            }
            transformer = ServicioMixin.fabrica.createTransformer();
        }
        return transformer;
    }
}
