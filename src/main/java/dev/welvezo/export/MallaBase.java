package dev.welvezo.export;

import dev.welvezo.model.MobModel;

import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Cache de mallas base por firma de captura, compartida por las grabaciones en curso: vive
 * mientras haya algún dueño abierto y se vacía cuando se cierra el último.
 */
public final class MallaBase {
    /** Por identidad: una lista que crece cambia de hashCode entre abrir y cerrar. */
    private static final Set<Object> DUENOS = Collections.newSetFromMap(new IdentityHashMap<>());
    private static final Map<Long, MobModel> BASES = new HashMap<>();

    private MallaBase() {}

    public static void abrir(Object dueno) {
        DUENOS.add(dueno);
    }

    /** Se puede llamar más de una vez, o con un dueño que no se abrió. */
    public static void cerrar(Object dueno) {
        DUENOS.remove(dueno);
        if (DUENOS.isEmpty()) BASES.clear();
    }

    public static MobModel buscar(long firma) {
        return BASES.get(firma);
    }

    /** Sin dueños abiertos no guarda nada; tampoco una base sin huesos. */
    public static void guardar(long firma, MobModel base) {
        if (!DUENOS.isEmpty() && base.totalBones() > 0) BASES.put(firma, base);
    }
}
