package dev.welvezo.client;

import dev.welvezo.WelveZo;
import dev.welvezo.capture.Rigidez;
import dev.welvezo.compat.ModsCompat;
import dev.welvezo.export.ExportService;
import dev.welvezo.export.MallaBase;
import dev.welvezo.model.MobModel;
import dev.welvezo.model.PistaFormas;
import dev.welvezo.model.PistaPose;
import dev.welvezo.world.WorldRecorder;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.event.level.LevelEvent;

/**
 * Motor de la grabación animada con {@code H}: varios mobs a la vez, todos con el MISMO reloj del
 * mundo. Al llegar a los segundos pedidos (o si el mundo se descarga) se exporta un clip por mob.
 */
@EventBusSubscriber(modid = "welvezo2", value = Dist.CLIENT)
public final class AnimRecorder {

    /** Una entidad en grabación y todo lo que va acumulando. */
    public static final class Track {
        public final Entity entity;
        public MobModel base;
        public final PistaPose poses = new PistaPose();
        public final PistaFormas formas = new PistaFormas();
        final Rigidez.Estado rigidez = new Rigidez.Estado();
        public final List<Float> times = new ArrayList<>();
        /** [x, y, z] relativos al primer cuadro y la rotY del cuerpo; rotY se desenvuelve al exportar. */
        public final List<float[]> root = new ArrayList<>();
        double x0, y0, z0;

        Track(Entity e) {
            entity = e;
        }
    }

    /**
     * Null means no recording is running; every end path sets it back to null before or while
     * exporting, so a new start is possible afterwards.
     */
    private static List<Track> tracks;
    private static float seconds;
    /** Reloj de la grabación en ticks (con fracción), desde 0; solo avanza. */
    private static double relojH;
    /** Ticks de juego contados mientras se graba. */
    private static long ticksH;
    /** Ticks pasados mientras se graba, escalados por los ms por tick actuales. */
    private static double ticksRealesH;
    /**
     * Milliseconds per tick, refreshed on each render; 50 is the normal rate of 20 ticks per
     * second.
     */
    private static float msPorTickH = 50f;
    private static double ultimoReloj = Double.NaN;
    private static int retrocesos;
    private static float ultimaMuestra = -1f;
    private static Consumer<List<String>> onDone;

    private AnimRecorder() {}

    public static boolean busy() {
        return tracks != null;
    }

    /** Arranca la grabación del grupo. {@code done} recibe una línea por mob al terminar. */
    public static void start(List<Entity> targets, float secs, Consumer<List<String>> done) {
        Minecraft mc = Minecraft.getInstance();
        // A request while busy, with no world or with no targets is dropped silently, and done is
        // never called.
        if (mc.level == null || tracks != null || targets.isEmpty()) {
            return;
        }
        tracks = new ArrayList<>();
        // Every path that ends the recording passes the same list to MallaBase.cerrar.
        MallaBase.abrir(tracks);
        for (Entity e : targets) {
            tracks.add(new Track(e));
            ModsCompat.tickCompleto(e);
        }
        ModsCompat.revisarEntorno();
        seconds = secs;
        relojH = 0;
        ticksH = 0;
        ticksRealesH = 0;
        msPorTickH = 50f;
        ultimoReloj = Double.NaN;
        ultimaMuestra = -1;
        retrocesos = 0;
        onDone = done;
        WelveZo.LOG.info("WelveZo: grabando {} mobs durante {} s", targets.size(), secs);
    }

    /** Cuenta los ticks de juego mientras se graba (no con el juego en pausa). */
    @SubscribeEvent
    public static void onTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (tracks == null || mc.level == null || mc.isPaused()) {
            return;
        }
        ticksH++;
        // Counts in 50 ms units: at 25 ms per tick each tick adds 0.5, so relojH / 20 stays in
        // seconds.
        ticksRealesH += msPorTickH / 50.0;
    }

    @SubscribeEvent
    public static void onRender(RenderLevelStageEvent event) {
        if (tracks == null || event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            WelveZo.LOG.warn("WelveZo: el mundo desaparecio grabando con H; se pierden {} mobs", tracks.size());
            MallaBase.cerrar(tracks);
            // Here nothing is exported and onDone is never called, unlike a normal finish or a
            // level unload.
            tracks = null;
            return;
        }
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        msPorTickH = WorldRecorder.msPorTick(mc, msPorTickH);

        // Reloj de este cuadro: ticks contados más la fracción del tick en curso.
        double ahora = ticksRealesH + partial * msPorTickH / 50.0;
        // On the first frame d is 0, so the first sample lands at t = 0.
        if (Double.isNaN(ultimoReloj)) {
            ultimoReloj = ahora;
        }
        // Only forward steps are added, so a backward jump of the world clock leaves a pause
        // rather than a rewind.
        double d = ahora - ultimoReloj;
        if (d > 0) {
            relojH += d;
        } else if (d < 0) {
            // El reloj de la grabación no retrocede; solo se avisa las primeras veces.
            if (++retrocesos <= 3) {
                WelveZo.LOG.info("WelveZo: el reloj del mundo retrocedio {} ticks grabando con H; la grabacion no retrocede",
                        String.format("%.1f", -d));
            }
        }
        ultimoReloj = ahora;
        // Una muestra por cuadro, solo si el tiempo avanzó desde la anterior.
        float t = (float) (relojH / 20.0);
        // Frames that add no time, such as paused ones, would give repeated timestamps, so they
        // are not sampled.
        if (t <= ultimaMuestra) {
            return;
        }
        ultimaMuestra = t;

        for (Track tr : tracks) {
            Entity e = tr.entity;
            // A removed entity stops getting samples but keeps what it already has for the export.
            if (e.isRemoved()) {
                continue;
            }
            // On its first tick the old position is not yet meaningful, so the current position is
            // used without interpolating.
            boolean nueva = e.tickCount == 0;
            double x = nueva ? e.getX() : Mth.lerp(partial, e.xOld, e.getX());
            double y = nueva ? e.getY() : Mth.lerp(partial, e.yOld, e.getY());
            double z = nueva ? e.getZ() : Mth.lerp(partial, e.zOld, e.getZ());
            float body = e instanceof LivingEntity le
                    ? Mth.rotLerp(partial, le.yBodyRotO, le.yBodyRot)
                    : Mth.rotLerp(partial, e.yRotO, e.getYRot());
            // The origin is taken from the first sample that gets stored; if a capture fails, the
            // next frame takes it again.
            if (tr.poses.cuadros() == 0) {
                tr.x0 = x;
                tr.y0 = y;
                tr.z0 = z;
            }
            try {
                // The base mesh is asked for only while none has been captured.
                ExportService.Cuadro c = ExportService.capturarCuadro(e, partial, tr.base == null);
                if (c.base() != null) {
                    tr.base = c.base();
                }
                tr.poses.agregar(c.pose());
                // The frame index is the one just added by agregar.
                Rigidez.verificar(e.getType().toString(), tr.base, c.caras(),
                        tr.poses.cuadros() - 1, tr.formas, tr.rigidez);
                tr.times.add(t);
                tr.root.add(new float[]{(float) (x - tr.x0), (float) (y - tr.y0),
                        (float) (z - tr.z0), body});
            } catch (RuntimeException ex) {
                WelveZo.LOG.warn("fallo la captura de un cuadro de {}", e, ex);
            }
        }

        if (t >= seconds) {
            // Tracks is cleared before exporting, so later frames and an unload do not finish the
            // same recording twice.
            List<Track> done = tracks;
            tracks = null;
            finish(mc, done);
        }
    }

    /** Si el mundo se descarga grabando, se exporta lo grabado hasta ese momento. */
    @SubscribeEvent
    public static void onLevelUnload(LevelEvent.Unload event) {
        Minecraft mc = Minecraft.getInstance();
        // Only the unload of the world being shown counts; other levels unloading do not stop the
        // recording.
        if (tracks == null || event.getLevel() != mc.level) {
            return;
        }
        List<Track> done = tracks;
        tracks = null;
        WelveZo.LOG.info("WelveZo: el mundo se descarga grabando con H; se exporta lo grabado ({} s)",
                String.format("%.1f", relojH / 20.0));
        finish(mc, done);
    }

    private static void finish(Minecraft mc, List<Track> done) {
        try {
            exportar(mc, done);
        } finally {
            // Closed even if the export throws.
            MallaBase.cerrar(done);
        }
    }

    private static void exportar(Minecraft mc, List<Track> done) {
        List<String> report = new ArrayList<>();
        for (Track tr : done) {
            // At least two frames and a base are needed; the track still gets a report line.
            if (tr.poses.cuadros() < 2 || tr.base == null) {
                report.add(tr.entity.getType() + ": sin cuadros suficientes");
                continue;
            }
            float[] times = new float[tr.times.size()];
            for (int i = 0; i < times.length; i++) {
                // Times are rebased so the clip starts at 0.
                times[i] = tr.times.get(i) - tr.times.get(0);
            }
            float[][] root = tr.root.toArray(new float[0][]);
            // desenvuelve rotY: interpolar ángulos cruzando el ±180 daría una vuelta rara
            for (int i = 1; i < root.length; i++) {
                // Each step is limited to ±180°: 170 followed by -170 becomes 170 then 190, not a
                // 340° swing back.
                root[i][3] = root[i - 1][3] + Mth.wrapDegrees(root[i][3] - root[i - 1][3]);
            }
            try {
                ExportService.AnimResult r = ExportService.exportAnimated(tr.entity, tr.base,
                        tr.poses, times, root, tr.formas);
                String line = tr.entity.getType().getDescriptionId() + " -> " + r.file()
                        + " (" + r.bones() + " huesos, " + r.frames() + " cuadros, "
                        + r.skippedFrames() + " cuadros repetidos)";
                report.add(line);
                WelveZo.LOG.info("WelveZo: {}", line);
            } catch (Exception ex) {
                report.add(tr.entity.getType() + ": error " + ex);
                WelveZo.LOG.error("WelveZo: fallo el export animado", ex);
            }
        }
        if (mc.player != null) {
            mc.player.displayClientMessage(
                    Component.literal("WelveZo: " + report.size() + " animaciones exportadas"), false);
        }
        // The report has one line per track, including skipped and failed ones.
        if (onDone != null) {
            onDone.accept(report);
        }
    }
}
