package dev.welvezo.compat;

import dev.welvezo.WelveZo;

import java.lang.reflect.Method;

import net.minecraft.world.entity.Entity;
import net.neoforged.fml.ModList;

/**
 * Convivencia con mods que cambian cómo se tickean o se dibujan las entidades, para que no se salteen
 * a la que se está grabando.
 *
 * <p>Hoy uno solo: Entity Culling (id {@code entityculling}) no dibuja, y con su opción de ticks
 * tampoco tickea, las entidades que no se ven; marca cada entidad con su interfaz
 * {@code dev.tr7zw.entityculling.access.Cullable}, cuyo {@code setTimeout()} la deja visible un rato.
 * Se usa por reflexión, así esto anda igual sin el mod.
 */
public final class ModsCompat {
    private static final String ENTITY_CULLING = "entityculling";

    private static boolean resuelto;
    /** {@code Cullable.setTimeout()} si Entity Culling está cargado; si no, null. */
    private static Method forzarVisible;

    private ModsCompat() {
    }

    /** Deja en el log los mods cargados que tocan el tick o el dibujo de las entidades. */
    public static void revisarEntorno() {
        if (cargado(ENTITY_CULLING))
            WelveZo.LOG.info("mods que cambian el tick o el dibujo de las entidades: {} (las grabadas se fuerzan visibles)",
                    ENTITY_CULLING);
        else WelveZo.LOG.info("ningun mod cargado cambia el tick o el dibujo de las entidades");
    }

    /** Que ningún mod se saltee el tick o el dibujo de esta entidad; sin esos mods no hace nada. */
    public static void tickCompleto(Entity e) {
        if (!resuelto) {
            resuelto = true;
            if (cargado(ENTITY_CULLING)) {
                try {
                    forzarVisible = Class.forName("dev.tr7zw.entityculling.access.Cullable").getMethod("setTimeout");
                } catch (ReflectiveOperationException | LinkageError ex) {
                    WelveZo.LOG.warn("Entity Culling cargado pero sin la interfaz Cullable: {}", ex.toString());
                }
            }
        }
        if (forzarVisible == null || !forzarVisible.getDeclaringClass().isInstance(e)) return;
        try {
            forzarVisible.invoke(e);
        } catch (ReflectiveOperationException | RuntimeException ex) {
            forzarVisible = null; // no se insiste: cada cuadro daría el mismo error
            WelveZo.LOG.warn("no se pudo forzar visible a {} en Entity Culling: {}", e, ex.toString());
        }
    }

    private static boolean cargado(String id) {
        ModList mods = ModList.get();
        return mods != null && mods.isLoaded(id);
    }
}
