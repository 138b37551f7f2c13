package dev.welvezo.world;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import dev.welvezo.WelveZo;
import dev.welvezo.export.ExportService;
import dev.welvezo.export.MallaBase;
import dev.welvezo.export.Textures;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;

/**
 * Exportación troceada: el .glb del mundo se escribe en bloques acotados por
 * tiempo y los mobs de a varios por llamada, para no colgar el juego.
 *
 * Si falla a mitad de camino, la escena se renombra a X-fallida y la foto del
 * mundo de la toma se mueve a una carpeta "fallidas"; si se cancela, la carpeta
 * de la escena se borra.
 */
public final class ExportPorLotes {
    /** Tiempo de trabajo por llamada, en ns (propiedad welvezo.export.msPorTick, en ms). */
    private static final long NS_POR_TICK =
            Long.getLong("welvezo.export.msPorTick", 40) * 1_000_000L;

    private final WorldExporter ex = new WorldExporter();
    private final Textures texturas = new Textures();
    private long nanosEntidades; // tiempo de trabajo sumado entre ticks
    private final WorldRecorder.Session s;
    private Path dir;
    private OutputStream salidaMundo;
    /** Etapas de la exportación, en orden. */
    public enum Etapa {
        PREPARANDO("Preparando"),
        /** Se terminan de capturar las secciones que quedaron pendientes. */
        TERRENO_PENDIENTE("Terminando de capturar el terreno"),
        TERRENO("Terreno"),
        TERRENO_LEJANO("Terreno lejano"),
        BLOQUES_ANIMADOS("Bloques animados"),
        ESCRIBIENDO_MUNDO("Escribiendo el mundo"),
        /** El mundo ya está escrito; se espera a que el usuario elija qué mobs exportar. */
        ELIGIENDO("Esperando que elijas los mobs"),
        ENTIDADES("Entidades"),
        MANIFIESTO("Manifiesto"),
        EMPAQUETANDO("Empaquetando"),
        LISTO("Listo");

        /** Leyenda para la pantalla y los logs. */
        public final String texto;
        Etapa(String texto) { this.texto = texto; }
    }
    private Etapa etapa = Etapa.PREPARANDO;

    private final JsonArray ents = new JsonArray();
    private List<WorldRecorder.EntityTrack> pendientes;
    private int entidadesHechas, entidadesTotal, nombreN;
    private int sectionMeshes;
    /**
     * Two-element counters filled by the builders and passed on to the manifest.
     */
    private int[] lod = {0, 0}, be = {0, 0};
    private int grietas;
    private Path archivo;
    private IOException error;

    public ExportPorLotes(WorldRecorder.Session s) {
        this.s = s;
        // No hay que preguntar en las pruebas automáticas, si la toma ya trae
        // un filtro de entidades o si no hay ninguna candidata.
        eleccionHecha = !preguntar() || s.filtroEntidades != null
                || candidatasDe(s) == 0;
    }

    public Etapa etapa() { return etapa; }

    /** Avance de 0 a 1: por mob en ENTIDADES, fijo por etapa en las demás. */
    public float avance() {
        // The total > 0 check avoids dividing by zero. With no mobs, ENTIDADES falls to the
        // default and reports 1.
        if (etapa == Etapa.ENTIDADES && entidadesTotal > 0) {
            return (float) entidadesHechas / entidadesTotal;
        }
        return switch (etapa) {
            case PREPARANDO -> 0f;
            case TERRENO_PENDIENTE -> 0.05f;
            case TERRENO -> 0.1f;
            case TERRENO_LEJANO -> 0.3f;
            case BLOQUES_ANIMADOS -> 0.45f;
            // Moves from 0.55 to 0.85 as the world copy advances.
            case ESCRIBIENDO_MUNDO -> 0.55f + 0.3f * ex.glb.fraccionCopiada();
            case ELIGIENDO -> 0.86f;
            case MANIFIESTO -> 0.9f;
            case EMPAQUETANDO -> 0.95f;
            default -> 1f;
        };
    }

    /** Texto de detalle de la etapa actual (vacío si no hay). */
    public String detalle() {
        if (etapa == Etapa.ENTIDADES) return entidadesHechas + " de " + entidadesTotal;
        if (etapa == Etapa.ESCRIBIENDO_MUNDO) return ex.glb.mbCopiados() + " de " + ex.glb.mbTotales() + " MB";
        return "";
    }

    /** Si hay que preguntarle al usuario qué mobs exportar. */
    private static boolean preguntar() {
        // -Dwelvezo.export.sinPreguntar nunca pregunta; -Dwelvezo.dhtest.elegir
        // pregunta aun en la prueba de DH.
        if (Boolean.getBoolean("welvezo.export.sinPreguntar")) return false;
        // sinPreguntar is checked first, so it wins over elegir.
        if (Boolean.getBoolean("welvezo.dhtest.elegir")) return true;
        for (String p : new String[]{"welvezo.worldtest", "welvezo.dhtest",
                "welvezo.recorridotest", "welvezo.zonatest",
                "welvezo.selftest", "welvezo.mobtest"}) {
            if (Boolean.getBoolean(p)) return false;
        }
        // Here only presence is checked: any value, even "false", turns off the question.
        return System.getProperty("welvezo.mundotest") == null;
    }

    /** Las entidades que el usuario dejó afuera, comparadas por identidad. */
    private final java.util.Set<WorldRecorder.EntityTrack> fuera =
            java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());
    /** Se escribe en elegir() y se lee en paso(), que pueden correr en hilos distintos. */
    private volatile boolean eleccionHecha;
    private volatile boolean cancelada;

    /** Las entidades con al menos dos cuadros, entre las que elige el usuario. */
    public List<WorldRecorder.EntityTrack> candidatas() {
        List<WorldRecorder.EntityTrack> out = new ArrayList<>();
        // The threshold of two frames must match candidatasDe() and the discard test in
        // exportarEntidad().
        for (WorldRecorder.EntityTrack tr : s.entidadesCerradas) if (tr.poses.cuadros() >= 2) out.add(tr);
        for (WorldRecorder.EntityTrack tr : s.entities.values()) if (tr.poses.cuadros() >= 2) out.add(tr);
        return out;
    }
    private static int candidatasDe(WorldRecorder.Session s) {
        int n = 0;
        for (WorldRecorder.EntityTrack tr : s.entidadesCerradas) if (tr.poses.cuadros() >= 2) n++;
        for (WorldRecorder.EntityTrack tr : s.entities.values()) if (tr.poses.cuadros() >= 2) n++;
        return n;
    }

    /** Todavía no se eligieron los mobs: paso() se queda en ELIGIENDO. */
    public boolean esperandoEleccion() { return !eleccionHecha && !terminado(); }

    /** Fija las entidades que quedan afuera y deja seguir la exportación. */
    public void elegir(java.util.Collection<WorldRecorder.EntityTrack> dejarAfuera) {
        // The set is filled before the volatile write to eleccionHecha. That ordering makes its
        // contents visible to paso() once paso() reads the flag. Each call replaces the previous
        // choice.
        fuera.clear();
        fuera.addAll(dejarAfuera);
        eleccionHecha = true;
    }

    public boolean terminado() {
        return etapa == Etapa.LISTO || error != null || cancelada;
    }

    /** Si la exportación terminó porque se canceló, no por un error. */
    public boolean cancelada() { return cancelada; }

    /**
     * Cancela la exportación: cierra el mundo.glb a medias, suelta lo capturado
     * y borra la carpeta de la escena. No hace nada si ya terminó.
     */
    public void cancelar() {
        if (terminado()) return;
        // Setting the flag first makes terminado() true, so later paso() calls return at once.
        cancelada = true;
        WelveZo.LOG.info("exportacion cancelada por el usuario en la etapa {}", etapa);
        if (salidaMundo != null) {
            try { salidaMundo.close(); } catch (IOException c) {
                WelveZo.LOG.debug("no se pudo cerrar mundo.glb", c); }
            salidaMundo = null;
        }
        ex.glb.cerrar();
        soltarTodo();
        // solo se borra una carpeta de escena creada por esta exportación
        if (dir != null && java.nio.file.Files.isDirectory(dir)
                && dir.getFileName().toString().startsWith("escena-")) {
            try (java.util.stream.Stream<Path> todo = java.nio.file.Files.walk(dir)) {
                // In reverse order every path comes before its parent folder, so files and
                // subfolders are deleted before the folder that holds them. Each delete error is
                // only logged, and the walk continues.
                todo.sorted(java.util.Comparator.reverseOrder()).forEach(p -> {
                    try { java.nio.file.Files.delete(p); }
                    catch (IOException e) {
                        WelveZo.LOG.warn("no se pudo borrar {}", p, e);
                    }
                });
            } catch (IOException | RuntimeException e) {
                WelveZo.LOG.warn("no se pudo borrar la escena cancelada {}", dir, e);
            }
        }
        // After a cancel, resultado() reports null.
        dir = null;
    }
    public IOException error() { return error; }
    /** La carpeta de la escena (null hasta que arranca). */
    public Path resultado() { return dir; }
    /** El .mcscene empaquetado (null hasta que llega a LISTO). */
    public Path archivoMcscene() { return archivo; }

    /**
     * Avanza un paso de la etapa actual. Devuelve true cuando la exportación
     * terminó, bien, con error o cancelada.
     */
    public boolean paso() {
        if (terminado()) return true;
        try {
            switch (etapa) {
                case PREPARANDO -> {
                    Minecraft mc = Minecraft.getInstance();
                    String stamp = LocalDateTime.now()
                            .format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"));
                    dir = mc.gameDirectory.toPath()
                            .resolve("welvezo-exports").resolve("escenas").resolve("escena-" + stamp);
                    // Two exports in the same second must not share (and on cancel delete) one folder.
                    for (int n = 2; Files.exists(dir); n++) dir = dir.resolveSibling("escena-" + stamp + "-" + n);
                    Files.createDirectories(dir.resolve("entidades"));
                    // The last sample time, or 0 when nothing was sampled.
                    ex.total = s.sampleTimes.isEmpty() ? 0f
                            : s.sampleTimes.get(s.sampleTimes.size() - 1).floatValue();
                    etapa = Etapa.TERRENO_PENDIENTE;
                }
                case TERRENO_PENDIENTE -> {
                    // captura lo pendiente con 40 ms por llamada hasta que no quede nada
                    int qued = WorldRecorder.capturarPendientes(s, 40_000_000L, ex.total);
                    if (qued == 0) {
                        if (s.altasEnCierre > 0)
                            WelveZo.LOG.info("se terminaron de capturar {} secciones en la exportacion",
                                    s.altasEnCierre);
                        etapa = Etapa.TERRENO;
                    }
                }
                case TERRENO -> {
                    sectionMeshes = ex.buildSections(s);
                    medir("secciones");
                    etapa = Etapa.TERRENO_LEJANO;
                }
                case TERRENO_LEJANO -> {
                    lod = ex.buildLod(s);
                    medir("terreno lejano (LOD propio y DH)");
                    // s.lod is cleared only after buildLod() has read it, to free memory.
                    s.lod.clear();
                    etapa = Etapa.BLOQUES_ANIMADOS;
                }
                case BLOQUES_ANIMADOS -> {
                be = ex.buildBlockEntities(s);
                medir("bloques animados");
                grietas = ex.buildGrietas(s);
                medir("grietas");
                ex.finishScene();
                // Block entities are freed only after the scene is finished.
                s.blockEntities.clear();
                etapa = Etapa.ESCRIBIENDO_MUNDO;
            }
                case ESCRIBIENDO_MUNDO -> {
                    if (salidaMundo == null) {
                    salidaMundo = new BufferedOutputStream(
                            Files.newOutputStream(dir.resolve("mundo.glb")), 1 << 20);
                    ex.glb.empezarEscritura(salidaMundo);
                }
                // Uses the same per-call time budget as ENTIDADES. The stream stays open across
                // calls until the copy reports it is done. Until then this returns false, unless
                // the exportation has been cancelled.
                if (!ex.glb.copiarBloque(NS_POR_TICK)) return terminado();
                // The stream is closed before it is set to null. If close() throws, salidaMundo
                // stays set and fallo() tries to close it again.
                salidaMundo.close();
                salidaMundo = null;
                ex.glb.cerrar();
                    // Closed tracks come first, then live ones, so mob names are numbered in that
                    // order. The list is built only after the world is fully written.
                    pendientes = new ArrayList<>(s.entidadesCerradas);
                    pendientes.addAll(s.entities.values());
                    etapa = Etapa.ELIGIENDO;
                }
                case ELIGIENDO -> {
                    // Returns without changing stage, so every call stays here until elegir() sets
                    // the flag.
                    if (!eleccionHecha) return false; // esperando que el usuario elija
                    int antes = pendientes.size();
                    // Excluded tracks are matched by identity. Their samples are freed right away,
                    // and their UUID is added to s.uuidsExcluidos.
                    pendientes.removeIf(tr -> {
                        if (!fuera.contains(tr)) return false;
                        s.uuidsExcluidos.add(tr.entity.getUUID().toString());
                        tr.poses.limpiar();
                        tr.formas.limpiar();
                        return true;
                    });
                    if (antes != pendientes.size()) WelveZo.LOG.info(
                            "mobs: el usuario dejo afuera {} de {} entidades",
                            antes - pendientes.size(), antes);
                    // This can be zero. ENTIDADES then moves straight on to MANIFIESTO.
                    entidadesTotal = pendientes.size();
                    etapa = Etapa.ENTIDADES;
                }
                case ENTIDADES -> {
                    // mobs de a uno hasta agotar el tiempo de esta llamada
                    long t0 = System.nanoTime();
                    long fin = t0 + NS_POR_TICK;
                    if (!pendientes.isEmpty()) {
                        // The do-while always exports at least one mob per call, so progress is
                        // made even if a single mob takes longer than the budget. The clock is
                        // only checked between mobs, so one call can run past the budget.
                        do {
                            exportarEntidad(pendientes.remove(0));
                            entidadesHechas++;
                        } while (!pendientes.isEmpty() && System.nanoTime() < fin);
                    }
                    // This only counts time spent working inside calls, not the time between
                    // ticks.
                    nanosEntidades += System.nanoTime() - t0;
                    if (pendientes.isEmpty()) {
                        WelveZo.LOG.info("entidades: {} exportadas en {} ms de trabajo; "
                                + "texturas bajadas de la GPU {}, recortes de atlas hechos {} "
                                + "y reusados {}",
                                entidadesHechas, nanosEntidades / 1_000_000L,
                                texturas.bajadasGpu, texturas.recortesHechos,
                                texturas.recortesReusados);
                        etapa = Etapa.MANIFIESTO;
                    }
                }
                case MANIFIESTO -> {
                    // ents holds only the mobs that exported without an exception.
                    ex.escribirManifiesto(s, dir, ents, sectionMeshes, lod, be);
                    // los scripts de importación viajan junto con la escena
                    for (String nombre : new String[]{"importar_escena.py", "cielo_mc.py", "multitud.py"}) {
                        try (java.io.InputStream in = WorldExporter.class
                                .getResourceAsStream("/welvezo/" + nombre)) {
                            // A script missing from the resources is skipped without any error.
                            if (in != null) Files.copy(in, dir.resolve(nombre),
                                    java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                        }
                    }
                    etapa = Etapa.EMPAQUETANDO;
                }
                case EMPAQUETANDO -> {
                    archivo = WorldExporter.packageMcscene(dir);
                    WelveZo.LOG.info("escena empaquetada para el addon: {}", archivo);
                    MallaBase.cerrar(s);
                    etapa = Etapa.LISTO;
                }
                default -> { }
            }
        } catch (IOException e) {
            error = e;
            fallo(e);
        } catch (RuntimeException e) {
            // RuntimeException is wrapped, so error() always returns an IOException.
            error = new IOException(e);
            fallo(e);
        } catch (OutOfMemoryError e) {
            // sin memoria: se suelta todo lo capturado antes de informar
            soltarTodo();
            error = new IOException("la escena no entra en memoria: bajá el detalle, el alto/hondo, o el terreno lejano de Distant Horizons", e);
            fallo(e);
        }
        return terminado();
    }

    /** Tamaño del glb en la medición anterior. */
    private long bytesAntes;

    /**
     * Loguea lo que sumó la etapa al glb y falla si el total ya pasa el tope
     * de 4 GB del formato.
     */
    private void medir(String que) throws IOException {
        long b = ex.glb.bytes();
        WelveZo.LOG.info("glb: {} suman {} MB (total {} MB)",
                que, (b - bytesAntes) >> 20, b >> 20);
        bytesAntes = b;
        // 4294967295 is 2^32 - 1. A .glb stores its total length as an unsigned 32-bit number, so
        // anything larger cannot be written at all.
        if (b > 4294967295L) {
            throw new IOException("la escena ya no entra en un .glb despues de "
                    + que + ": " + (b >> 20) + " MB, y el formato tope es 4 GB. "
                    + "Baja el detalle, el alto/hondo, o el terreno lejano de Distant Horizons.");
        }
    }

    /**
     * Lo ya escrito no sirve para importar: la escena se renombra a X-fallida
     * y la foto del mundo de la toma se mueve a "fallidas".
     */
    private void fallo(Throwable e) {
        WelveZo.LOG.error("fallo la exportacion en la etapa {}", etapa, e);
        ex.glb.cerrar();
        MallaBase.cerrar(s);
        if (salidaMundo != null) {
            try { salidaMundo.close(); } catch (IOException c) { WelveZo.LOG.debug("no se pudo cerrar mundo.glb", c); }
            salidaMundo = null;
        }
        if (dir != null && java.nio.file.Files.isDirectory(dir)) {
            // The scene becomes "escena-<stamp>-fallida". Since error is now set, a later
            // cancelar() does nothing and will not delete it.
            Path rota = dir.resolveSibling(dir.getFileName() + "-fallida");
            try { java.nio.file.Files.move(dir, rota);
                WelveZo.LOG.warn("la escena a medias quedo en {} (no sirve para importar)", rota); }
            catch (IOException | RuntimeException n) {
                WelveZo.LOG.warn("no se pudo renombrar la escena a medias {}; NO sirve para importar", dir, n); }
        }
        // la foto del mundo de esta toma va a la carpeta "fallidas", dos niveles arriba
        Path foto = s.carpetaFoto;
        if (foto != null && java.nio.file.Files.isDirectory(foto)) {
            try {
                // If the photo folder has fewer than two parents, getParent() gives null. The NPE
                // is caught, and the photo stays where it was.
                Path dest = foto.getParent().getParent().resolve("fallidas")
                        .resolve(foto.getFileName());
                java.nio.file.Files.createDirectories(dest.getParent());
                java.nio.file.Files.move(foto, dest);
                WelveZo.LOG.warn("la foto del mundo de la toma fallida quedo en {}", dest);
            } catch (IOException | RuntimeException n) {
                WelveZo.LOG.warn("no se pudo guardar la foto de la toma fallida; queda en {}", foto, n);
            }
        }
    }

    /** Suelta todo lo capturado de la sesión: mallas, entidades y la cache de MallaBase. */
    private void soltarTodo() {
        s.lod.clear();
        s.blockEntities.clear();
        for (WorldRecorder.SectionTrack st : s.sections)
            for (WorldRecorder.Version v : st.versions) v.mesh = null;
        s.sections.clear();
        for (WorldRecorder.EntityTrack tr : s.entities.values()) {
            tr.poses.limpiar(); tr.formas.limpiar();
        }
        for (WorldRecorder.EntityTrack tr : s.entidadesCerradas) {
            tr.poses.limpiar(); tr.formas.limpiar();
        }
        s.entities.clear();
        s.entidadesCerradas.clear();
        MallaBase.cerrar(s);
    }

    /** Exporta el .glb animado de un mob y suelta sus muestras; los que no
     *  tienen cuadros o huesos suficientes se descartan con un aviso. */
    private void exportarEntidad(WorldRecorder.EntityTrack tr) {
        // A track with no base model or no bones is discarded, even when it has enough frames.
        if (tr.poses.cuadros() < 2 || tr.base == null || tr.base.totalBones() == 0) {
            WelveZo.LOG.info("entidad descartada: {} ({} cuadros, {} huesos)",
                    tr.entity.getType(), tr.poses.cuadros(),
                    tr.base == null ? 0 : tr.base.totalBones());
            tr.poses.limpiar(); tr.formas.limpiar();
            return;
        }
        float[] times = new float[tr.times.size()];
        for (int i = 0; i < times.length; i++) times[i] = tr.times.get(i).floatValue();
        float[][] root = tr.root.toArray(new float[0][]);
        // El rumbo se acumula sin saltos de 360 grados entre cuadros.
        for (int i = 1; i < root.length; i++) {
            // Unwraps the heading so it never jumps by 360 degrees between frames. Mth.wrapDegrees
            // brings the step into [-180, 180). For example, 170 followed by a raw -170 gives a
            // step of -340, which wraps to 20, so the stored value becomes 190.
            root[i][3] = root[i - 1][3]
                    + Mth.wrapDegrees(root[i][3] - root[i - 1][3]);
        }
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(tr.entity.getType());
        // The counter goes up before the export is tried. Names are therefore unique across types,
        // but a failed mob leaves a gap in the numbering.
        String name = ExportService.safeName(id.getPath()) + "_" + (++nombreN);
        Path file = dir.resolve("entidades").resolve(name + ".glb");
        try {
            ExportService.AnimResult r = ExportService.exportAnimatedTo(file, tr.base,
                    tr.poses, times, root, texturas, tr.formas);
            JsonObject o = new JsonObject();
            o.addProperty("archivo", "entidades/" + name + ".glb");
            o.addProperty("tipo", id.toString());
            o.addProperty("aparece", times[0]);
            o.addProperty("desaparece", times[times.length - 1]);
            o.addProperty("huesos", r.bones());
            o.addProperty("es_jugador", tr.entity instanceof Player);
            o.addProperty("uuid", tr.entity.getUUID().toString());
            // A NaN swingMin means no swing was recorded, so the range is written as 0.
            o.addProperty("limb_swing", Float.isNaN(tr.swingMin) ? 0f : tr.swingMax - tr.swingMin);
            o.addProperty("limb_amount_max", tr.amountMax);
            o.addProperty("cuadros_montado", tr.cuadrosMontado);
            o.addProperty("huesos_animados", r.canalesHueso());
            o.addProperty("rot_modelo_max", tr.rotModeloMax);
            o.addProperty("rot_pose_max", tr.rotPoseMax);
            // los datos de formas solo van si hubo alguna
            if (!tr.formas.vacia() || tr.formas.sinGuardar > 0) {
                o.addProperty("formas_libres", tr.formas.formas.size());
                o.addProperty("piezas_no_rigidas", tr.formas.ocultas.size());
                o.addProperty("formas_sin_guardar", tr.formas.sinGuardar);
                o.addProperty("caras_sin_material", tr.formas.carasSinMaterial);
            }
            if (!tr.overlay.isEmpty()) {
                JsonArray ov = new JsonArray();
                for (float[] f : tr.overlay) {
                    JsonArray x = new JsonArray(); x.add(f[0]); x.add(f[1]); x.add(f[2]); ov.add(x);
                }
                o.add("overlay", ov);
            }
            ents.add(o);
        } catch (Exception e) {
            WelveZo.LOG.warn("no se pudo exportar {}", name, e);
        } finally {
            tr.poses.limpiar();
            tr.formas.limpiar();
        }
    }
}
