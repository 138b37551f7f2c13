package dev.welvezo.mapa;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.welvezo.WelveZo;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;

/**
 * Opciones globales de la GRABACIÓN (se guardan en
 * config/welvezo2-grabacion.json): radio de detalle, límites verticales,
 * capa Distant Horizons y tope de duración.
 */
public final class OpcionesGrabacion {
    /**
     * Radio de detalle en bloques; {@link #DETALLE_TODO} o más significa "todo lo
     * cargado". Con {@code -Dwelvezo.detalle=N} (N > 0) se ignora y manda el radio
     * de la política.
     */
    public static volatile int radioDetalle = 32;

    /** LOD propio del mod. Verdadero por defecto; se guarda en el config. */
    public static volatile boolean lodPropio = true;

    /** Radio de detalle a partir del cual se toma todo lo cargado. */
    public static final int DETALLE_TODO = 512;
    private static final int DETALLE_FORZADO = Integer.getInteger("welvezo.detalle", 0);

    /** Tope de grabación EN TIEMPO (apagado por defecto), en segundos. */
    public static volatile boolean limitarTiempo = false;
    public static volatile int segundosLimite = 60;
    /** Tope EFECTIVO de duración en segundos (infinito si el límite está apagado). */
    public static float duracionMaxima() {
        // Only the lower bound applies here. The upper bound SEGUNDOS_MAX is enforced when reading
        // the config.
        return limitarTiempo ? Math.max(SEGUNDOS_MIN, segundosLimite) : Float.POSITIVE_INFINITY;
    }
    public static final int SEGUNDOS_MIN = 1, SEGUNDOS_MAX = 60 * 60 * 10;

    /** Caja vertical por defecto: 48 arriba / 24 abajo. */
    public static volatile int arriba = 48;
    public static volatile int abajo = 24;
    /** Si es falso, se usan los valores de la política en vez de los límites propios. */
    public static volatile boolean usarLimites = true;
    /** Capa Distant Horizons del mapa. Activada por defecto. */
    public static volatile boolean incluirDh = true;
    /** Bits = niveles de detalle DH que se piden (bit i = ancho {@code ANCHOS_DH[i]}). */
    public static volatile int dhNiveles = 255;
    public static final int[] ANCHOS_DH = {1, 2, 4, 8, 16, 32, 64};
    /** Radio de las texturas DH en bloques. */
    public static volatile int dhRadioTextura = 320;
    public static boolean dhApagadoDelTodo() {
        // The mask has one bit per entry of ANCHOS_DH (7 bits, 127). The default 255 therefore
        // carries an extra bit that has no effect.
        return !incluirDh || (dhNiveles & ((1 << ANCHOS_DH.length) - 1)) == 0;
    }
    public static boolean dhIncluye(int anchoColumna) {
        // The bit is the power of two in the width: 8 gives bit 3 and 12 gives bit 2. Widths of
        // zero or less map to bit 0.
        int bit = Integer.numberOfTrailingZeros(Math.max(1, anchoColumna));
        bit = Math.min(bit, ANCHOS_DH.length - 1); // clamp al último nivel configurado
        return (dhNiveles & (1 << bit)) != 0;
    }

    private OpcionesGrabacion() {}

    /** Radio de DETALLE efectivo; {@code deLaPolitica} = radio calculado por la política. */
    public static int radioEfectivo(int deLaPolitica) {
        // A positive -Dwelvezo.detalle, or turning limits off, hands control to the policy.
        if (DETALLE_FORZADO <= 0 && usarLimites) {
            return radioDetalle >= DETALLE_TODO ? todoLoCargado() : radioDetalle;
        }
        return deLaPolitica;
    }
    /** Todo lo cargado: la distancia de renderizado efectiva en bloques. */
    public static int todoLoCargado() {
        // Render distance is in chunks of 16 blocks, so 12 chunks gives 192 blocks.
        return Minecraft.getInstance().options.getEffectiveRenderDistance() * 16;
    }

    /** Límites verticales: con "usar límites" desactivado manda el valor de la política. */
    public static int arribaEfectivo(int deLaPolitica) { return usarLimites ? arriba : deLaPolitica; }
    public static int abajoEfectivo(int deLaPolitica) { return usarLimites ? abajo : deLaPolitica; }

    private static Path ruta() {
        return Minecraft.getInstance().gameDirectory.toPath().resolve("config").resolve("welvezo2-grabacion.json");
    }

    /** Firma de TODA la config de grabación, para comparar con lo guardado. */
    private static String firma() {
        // Every saved field must appear here. If one is missing, guardado() misses changes to it.
        return radioDetalle + "/" + arriba + "/" + abajo + "/" + usarLimites
                + "/" + incluirDh + "/" + dhNiveles + "/" + dhRadioTextura
                + "/" + lodPropio + "/" + limitarTiempo + "/" + segundosLimite;
    }
    private static volatile String firmaGuardada;
    private static volatile boolean leido;

    /** ¿Coincide EXACTO con lo guardado o lo leído del config? */
    public static boolean guardado() {
        return firma().equals(firmaGuardada);
    }

    /** Lee el config una sola vez. */
    public static synchronized void asegurarLeido() {
        if (leido) return;
        // This is set before reading, so a missing or broken file is never retried. firmaGuardada
        // stays null, so guardado() is false.
        leido = true;
        Path p = ruta();
        if (!Files.isRegularFile(p)) return;
        try {
            // If a value has the wrong type, it throws partway through. Fields assigned before
            // that point keep their new values.
            JsonObject o = JsonParser.parseString(Files.readString(p, StandardCharsets.UTF_8)).getAsJsonObject();
            if (o.has("radio_detalle")) radioDetalle = o.get("radio_detalle").getAsInt();
            if (o.has("arriba")) arriba = o.get("arriba").getAsInt();
            if (o.has("abajo")) abajo = o.get("abajo").getAsInt();
            if (o.has("usar_limites")) usarLimites = o.get("usar_limites").getAsBoolean();
            if (o.has("incluir_dh")) incluirDh = o.get("incluir_dh").getAsBoolean();
            if (o.has("lod_propio")) lodPropio = o.get("lod_propio").getAsBoolean();
            if (o.has("dh_radio_textura")) dhRadioTextura = o.get("dh_radio_textura").getAsInt();
            if (o.has("dh_niveles")) dhNiveles = o.get("dh_niveles").getAsInt();
            if (o.has("limitar_tiempo")) limitarTiempo = o.get("limitar_tiempo").getAsBoolean();
            if (o.has("segundos_limite")) segundosLimite = Math.max(SEGUNDOS_MIN, Math.min(SEGUNDOS_MAX, o.get("segundos_limite").getAsInt()));
            firmaGuardada = firma();
            WelveZo.LOG.info("opciones de grabacion leidas de {}: radio {}, alto {}, hondo {}, DH {} (niveles 0x{}), limite {}",
                    p, radioDetalle, arriba, abajo, incluirDh ? "si" : "no",
                    Integer.toHexString(dhNiveles),
                    limitarTiempo ? (segundosLimite + " s") : "no");
        } catch (Exception e) {
            WelveZo.LOG.warn("no se pudieron leer las opciones de grabacion de {}", p, e);
        }
    }

    /** Guarda TODA la config de grabación y la registra en el log.
     *  {@code null} si fue bien; si no, el mensaje del error. */
    public static String guardar() {
        Path p = ruta();
        JsonObject o = new JsonObject();
        o.addProperty("radio_detalle", radioDetalle);
        o.addProperty("arriba", arriba);
        o.addProperty("abajo", abajo);
        o.addProperty("usar_limites", usarLimites);
        o.addProperty("incluir_dh", incluirDh);
        o.addProperty("lod_propio", lodPropio);
        o.addProperty("dh_niveles", dhNiveles);
        o.addProperty("dh_radio_textura", dhRadioTextura);
        o.addProperty("limitar_tiempo", limitarTiempo);
        o.addProperty("segundos_limite", segundosLimite);
        try {
            Files.createDirectories(p.getParent());
            Files.writeString(p, o.toString(), StandardCharsets.UTF_8);
            // The signature is updated only after the write succeeds.
            firmaGuardada = firma();
            leido = true; // ya está en memoria: no re-leer el config
            WelveZo.LOG.info("opciones de grabacion guardadas en {}: {}", p, o);
            return null;
        } catch (Exception e) {
            WelveZo.LOG.error("no se pudieron guardar las opciones en {}", p, e);
            // String.valueOf turns a null message into "null", so a failure never returns null.
            return String.valueOf(e.getMessage());
        }
    }
}
