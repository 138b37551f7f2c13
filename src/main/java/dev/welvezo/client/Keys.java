/*
 * Declares the mod's keyboard mappings as constants. Each one pairs a translation key with a
 * default key and the shared category, and the class holds no state and cannot be instantiated.
 */
package dev.welvezo.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;

/** Los keybinds del mod, todos bajo la misma categoría: {@code G} exporta, {@code H} graba el clip
 * animado y {@code J} exporta el mundo. */
public final class Keys {

    /**
     * Translation key shared by every mapping here, which groups them under one heading in the
     * controls screen.
     */
    public static final String CATEGORY = "key.categories.welvezo2";

    public static final KeyMapping EXPORT = new KeyMapping(
            "key.welvezo2.export", InputConstants.Type.KEYSYM, InputConstants.KEY_G, CATEGORY);

    public static final KeyMapping RECORD = new KeyMapping(
            "key.welvezo2.record", InputConstants.Type.KEYSYM, InputConstants.KEY_H, CATEGORY);

    public static final KeyMapping WORLD = new KeyMapping(
            "key.welvezo2.world", InputConstants.Type.KEYSYM, InputConstants.KEY_J, CATEGORY);

    /**
     * This constructor takes no input type, so the GLFW code for O is used as a keyboard key, the
     * same as the KEYSYM mappings.
     */
    public static final KeyMapping MAPA = new KeyMapping(
            "key.welvezo2.mapa", org.lwjgl.glfw.GLFW.GLFW_KEY_O, CATEGORY);

    public static final KeyMapping MOVE = new KeyMapping(
            "key.welvezo2.move", InputConstants.Type.KEYSYM, InputConstants.KEY_M, CATEGORY);

    /** Sin tecla por defecto (UNKNOWN): hay que asignarla en los controles. */
    public static final KeyMapping EXPORTAR_MUNDO = new KeyMapping(
            "key.welvezo2.exportar_mundo", InputConstants.Type.KEYSYM,
            InputConstants.UNKNOWN.getValue(), CATEGORY);

    /**
     * Like EXPORTAR_MUNDO, this has no default key, and the same holds for the two mappings below
     * it.
     */
    public static final KeyMapping EXPORTAR_MUNDO_MOB = new KeyMapping(
            "key.welvezo2.exportar_mundo_mob", InputConstants.Type.KEYSYM,
            InputConstants.UNKNOWN.getValue(), CATEGORY);

    public static final KeyMapping EXPORTAR_JUGADOR = new KeyMapping(
            "key.welvezo2.exportar_jugador", InputConstants.Type.KEYSYM,
            InputConstants.UNKNOWN.getValue(), CATEGORY);

    public static final KeyMapping GRABAR_MUNDO = new KeyMapping(
            "key.welvezo2.grabar_mundo", InputConstants.Type.KEYSYM,
            InputConstants.UNKNOWN.getValue(), CATEGORY);

    /**
     * Default key K, and U for the pause mapping below.
     */
    public static final KeyMapping REPLAY = new KeyMapping(
            "key.welvezo2.replay", InputConstants.Type.KEYSYM, InputConstants.KEY_K, CATEGORY);

    public static final KeyMapping PAUSAR = new KeyMapping(
            "key.welvezo2.pausar", InputConstants.Type.KEYSYM, InputConstants.KEY_U, CATEGORY);

    private Keys() {
    }
}
