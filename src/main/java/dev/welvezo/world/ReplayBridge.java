package dev.welvezo.world;

import dev.welvezo.WelveZo;
import dev.welvezo.mapa.OpcionesGrabacion;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * Puente con Replay: cuando su CAMINO DE CAMARA arranca, la grabadora del mundo de WelveZo
 * se prende sola, y cuando el camino termina se corta la toma y la escena se exporta sin
 * que el editor toque nada.
 *
 * <p>El acople es por reflexion, asi esto anda igual sin Replay instalado. Si no esta, no
 * pasa nada; si lo interno no se puede leer, el puente se apaga solo.
 */
@EventBusSubscriber(modid = "welvezo2", value = Dist.CLIENT)
public final class ReplayBridge {

    /** Claves de Replay para el inicio, el fin y el corte del camino. */
    private static final String STARTED  = "replaymod.chat.pathstarted";
    private static final String FINISHED = "replaymod.chat.pathfinished";
    private static final String INTERRUPTED = "replaymod.chat.pathinterrupted";

    /** Cerrojo: por defecto prendido. */
    public static boolean enabled = true;

    /**
     * La toma que arranco por Replay: 0 si no hay ninguna. Si el usuario termino la toma
     * antes a mano, el fin del camino no la toca.
     */
    private static int tomaDeReplay;

    /** Si el camino estaba corriendo el tick pasado: se reacciona en el borde, no todo el tiempo. */
    private static boolean caminoActivo;

    /** Reflexion sobre Replay, resuelta una sola vez. */
    private static boolean sinReplay;
    private static Field instanciaPathing, campoGuiPathing, campoPlayer;
    private static Method isActive;
    private static boolean sinPassEvents;
    private static Method doesPassEvents;
    private static Field rollField;
    private static Class<?> rollClass;

    private ReplayBridge() {
    }

    /**
     * Detecta en cada tick cuando el CAMINO DE CAMARA arranca o termina, leyendo por
     * reflexion el reproductor del simplepathing de Replay.
     */
    @SubscribeEvent
    public static void onTick(ClientTickEvent.Post event) {
        boolean activo = caminoActivo();
        // Reacts only on a change, and both sides start false, so an idle path fires nothing. The
        // edge is tracked even while enabled is false, so turning the bridge on mid-path does not
        // fire a start.
        if (activo == caminoActivo) return;
        caminoActivo = activo;
        handle(activo ? STARTED : FINISHED);
    }

    /** Reacciona al inicio o al fin de un camino de camara. */
    public static void handle(String key) {
        if (!enabled) return;
        Minecraft mc = Minecraft.getInstance();

        // A take already running, manual or not, is left alone and not adopted.
        if (STARTED.equals(key) && !WorldRecorder.busy()) {
            WelveZo.LOG.info("Replay empezo un camino de camara: grabando la escena");
            OpcionesGrabacion.asegurarLeido();
            WorldRecorder.start(OpcionesGrabacion.radioDetalle, 30f, 600f, null);
            // puede no arrancar de veras: en ese caso no queda toma de Replay
            tomaDeReplay = WorldRecorder.busy() ? WorldRecorder.numeroToma() : 0;
            if (mc.player != null)
                mc.player.displayClientMessage(Component.literal(
                        "WelveZo: grabando la escena del camino de Replay"), false);

        } else if (FINISHED.equals(key) || INTERRUPTED.equals(key)) {
            int mia = tomaDeReplay;
            // Cleared before the checks, so a repeated finish or interrupt cannot stop anything
            // twice.
            tomaDeReplay = 0;
            // solo si la toma que sigue es LA que este puente prendio
            if (mia == 0 || !WorldRecorder.busy() || WorldRecorder.numeroToma() != mia) {
                if (mia != 0)
                    WelveZo.LOG.info("Replay termino el camino, pero su toma ya habia terminado: no se corta nada");
                return;
            }
            WelveZo.LOG.info("Replay termino el camino de camara: exportando la escena");
            WorldRecorder.stop();
        }
    }

    // ---- el pulso del camino: el reproductor del simplepathing -------------------------

    /**
     * Si el camino de camara corre ahora mismo, leido por reflexion. Si Replay no esta o
     * no se puede leer, el puente se apaga solo y, si fallo la lectura, se avisa una vez.
     */
    public static boolean caminoActivo() {
        if (sinReplay) return false;
        try {
            // Lookups are cached in static fields. The player field and isActive are resolved from
            // the runtime classes on first use.
            if (instanciaPathing == null) {
                // initialize is false, so looking up the class does not run its static setup.
                Class<?> sp = Class.forName("com.replaymod.simplepathing.ReplayModSimplePathing",
                        false, ReplayBridge.class.getClassLoader());
                instanciaPathing = sp.getField("instance");
                campoGuiPathing = sp.getDeclaredField("guiPathing");
                campoGuiPathing.setAccessible(true);
            }
            Object sp = instanciaPathing.get(null);
            Object gui = sp == null ? null : campoGuiPathing.get(sp);
            if (gui == null) return false; // ningun editor abierto: nadie corre el camino
            if (campoPlayer == null) {
                campoPlayer = gui.getClass().getDeclaredField("player");
                campoPlayer.setAccessible(true);
            }
            Object player = campoPlayer.get(gui);
            if (player == null) return false; // sin reproductor: el camino parado
            if (isActive == null) isActive = player.getClass().getMethod("isActive");
            // Unboxes the returned Boolean.
            return (Boolean) isActive.invoke(player);
        } catch (ClassNotFoundException e) {
            // Replay is absent, so the bridge latches off quietly and makes no further attempts
            // this session.
            sinReplay = true;
            return false;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            // tambien un LinkageError, si las clases de Replay no encajan: el puente se apaga
            sinReplay = true;
            // Logged only once, since sinReplay stops every later call at the top.
            WelveZo.LOG.warn("No se pudo leer el reproductor de caminos de Replay; "
                    + "la grabacion automatica con los caminos queda apagada", e);
            return false;
        }
    }

    // ---- pantallas y camara ------------------------------------------------------------

    /**
     * Si no hay pantalla abierta, o la que hay deja pasar los eventos del juego
     * (doesPassEvents, consultado por reflexion).
     */
    public static boolean sinPantalla(Minecraft mc) {
        Screen s = mc.screen;
        return s == null || dejaPasarEventos(s);
    }

    private static boolean dejaPasarEventos(Screen s) {
        // Once latched, every open screen counts as blocking, so sinPantalla is true only when no
        // screen is open.
        if (sinPassEvents) return false;
        try {
            if (doesPassEvents == null) doesPassEvents = Screen.class.getMethod("doesPassEvents");
            return (Boolean) doesPassEvents.invoke(s);
        } catch (NoSuchMethodException e) {
            sinPassEvents = true; // sin ese metodo: ninguna pantalla deja pasar nada
            return false;
        } catch (ReflectiveOperationException | RuntimeException e) {
            // la consulta se apaga, no el juego
            sinPassEvents = true;
            WelveZo.LOG.warn("No se pudo preguntar a la pantalla si deja pasar las teclas", e);
            return false;
        }
    }

    /**
     * El giro (roll) de la camara de Replay, que el juego no conoce: el campo publico
     * "roll" se busca por reflexion una vez por clase de camara. Si no puede leerse, 0.
     */
    public static float roll(Entity cameraEntity) {
        if (cameraEntity == null) return 0f;
        Class<?> c = cameraEntity.getClass();
        try {
            // The cache is keyed by camera class, so the superclass walk runs again only when the
            // class changes.
            if (c != rollClass) {
                rollClass = c;
                rollField = null;
                // Only classes descending from one whose name ends in replay.camera.CameraEntity
                // get a roll; any other camera returns 0.
                for (Class<?> k = c; k != null; k = k.getSuperclass()) {
                    if (k.getName().endsWith("replay.camera.CameraEntity")) {
                        rollField = k.getField("roll");
                        break;
                    }
                }
            }
            return rollField == null ? 0f : rollField.getFloat(cameraEntity);
        } catch (ReflectiveOperationException | RuntimeException e) {
            // rollClass keeps this class, so later calls with it return 0 without retrying the
            // lookup.
            rollField = null; // campo raro: sin giro, sin molestar
            return 0f;
        }
    }
}
