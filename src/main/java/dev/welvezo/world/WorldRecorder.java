package dev.welvezo.world;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.welvezo.WelveZo;
import dev.welvezo.capture.CaptureExtractor;
import dev.welvezo.capture.Rigidez;
import dev.welvezo.capture.SensorDibujo;
import dev.welvezo.client.Apoyo;
import dev.welvezo.export.ExportService;
import dev.welvezo.mapa.OpcionesGrabacion;
import dev.welvezo.mapa.PantallaElegirMobs;
import dev.welvezo.mapa.PantallaExportando;
import dev.welvezo.mapa.SeccionDh;
import dev.welvezo.mixin.AccesoLevelRenderer;
import dev.welvezo.model.Bone;
import dev.welvezo.model.MobModel;
import dev.welvezo.model.PistaFormas;
import dev.welvezo.model.PistaPose;
import dev.welvezo.model.Pose;
import dev.welvezo.zona.ZonaCliente;
import dev.welvezo.zona.ZonaDetector;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.BlockDestructionProgress;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.event.level.LevelEvent;

/**
 * Grabación de mundo: versiones de las secciones de bloques alrededor del
 * jugador, terreno lejano en tiles LOD, y poses y movimiento de las
 * entidades por cuadro.
 */
@EventBusSubscriber(modid = "welvezo2", value = Dist.CLIENT)
public final class WorldRecorder {

    /** Historial de capturas de una sección (registro append-only, versionado por contenido). */
    public static final class SectionTrack {
        public final SectionPos pos;
        /**
         * Content hash of the last capture. 0 means the section could not be read and 1 means
         * empty; any other value leads to a mesh.
         */
        long hash;
        boolean pendiente; // todavía sin su primera captura
        public final List<Version> versions = new ArrayList<>();

        SectionTrack(SectionPos pos) {
            this.pos = pos;
        }
    }

    /** {@code mesh == null} = la sección quedó vacía. */
    public static final class Version {
        public final float start;
        /**
         * A reused mesh is the same object as an earlier version's, so changing it affects both.
         */
        public Buffers mesh;

        Version(float start, Buffers mesh) {
            this.start = start;
            this.mesh = mesh;
        }
    }

    /** Track de una entidad. */
    public static final class EntityTrack {
        public final Entity entity;
        public MobModel base; // modelo base de la entidad
        public final PistaPose poses = new PistaPose(); // poses por cuadro
        public final PistaFormas formas = new PistaFormas();
        final Rigidez.Estado rigidez = new Rigidez.Estado();
        public final List<Float> times = new ArrayList<>(); // tiempo de escena por cuadro
        public final List<float[]> root = new ArrayList<>(); // {x,y,z,rotYGrados} relativo al origen de escena
        public final List<float[]> overlay = new ArrayList<>(); // {t, rojo 0-1, blanco 0-1}: cambios de daño/flash
        float overlayRojo;
        float overlayBlanco;
        public float swingMin = Float.NaN; // rango de la animación de caminar grabada
        public float swingMax;
        public float amountMax;
        public int cuadrosMontado; // en cuántos cuadros la entidad iba montada sobre otra
        public float rotModeloMax;
        public float rotPoseMax;
        /** Hash del equipamiento al inicio de esta versión del track (0 = no es una entidad viva). */
        public long equipo;
        // Cambio de equipamiento pendiente de confirmar: recién tras verlo 3
        // cuadros seguidos se cierra el track y se abre uno nuevo.
        long equipoPendiente;
        int cuadrosPendiente;
        Set<String> llavesBase; // todos los grupos del base (para {@link MobModel#unidaCon})
        Set<String> llavesConCubos; // grupos del base que traen cubos
        int uniones;

        EntityTrack(Entity e) {
            this.entity = e;
        }
    }

    /** Grieta de un bloque en rotura, durante el tramo {@code inicio..fin} de la escena. */
    public static final class Grieta {
        public final BlockPos pos;
        public final int inicio; // cuadro de la escena donde aparece
        public int fin = -1; // cuadro donde desaparece (-1 = sigue al cerrarse la sesión)
        /** Etapa de rotura (0-9) en cada cuadro del tramo. */
        public final List<Integer> etapas = new ArrayList<>();
        public final List<float[]> malla; // malla de la grieta en coordenadas de escena

        Grieta(BlockPos pos, int inicio, List<float[]> malla) {
            this.pos = pos;
            this.inicio = inicio;
            this.malla = malla;
        }
    }

    public static final class Session {
        public BlockPos min; // origen de las coordenadas de escena, alineado a la sección del jugador
        public final List<SectionTrack> sections = new ArrayList<>();
        public final List<Float> sampleTimes = new ArrayList<>(); // tiempos compartidos
        public final List<Long> worldTicks = new ArrayList<>(); // hora del día del mundo por muestra
        public final List<float[]> cielo = new ArrayList<>(); // colores de cielo por muestra
        /** Color de cielo/niebla del bioma en la cámara al primer cuadro (no anima con el clima). */
        public float[] cieloFijo;
        /** Luz por bloque, llenada al capturar las secciones. */
        public final Map<BlockPos, int[]> luces = new java.util.LinkedHashMap<>();
        /** Mallas de entidades de bloque por posición y número de muestra. */
        public final Map<BlockPos, Map<Integer, Buffers>> blockEntities = new java.util.LinkedHashMap<>();
        /** Grietas de cada rotura. */
        public final List<Grieta> grietas = new ArrayList<>();
        final Map<BlockPos, Grieta> grietasActivas = new HashMap<>();
        public final Map<UUID, EntityTrack> entities = new java.util.LinkedHashMap<>();
        /** Tracks de entidades cerradas porque cambió su equipamiento, exportados como mobs aparte. */
        public final List<EntityTrack> entidadesCerradas = new ArrayList<>();
        public final List<String> uuidsExcluidos = new ArrayList<>();
        /** Secciones marcadas por un cambio de bloque: se recapturan en el tick. */
        public final java.util.Set<Long> seccionesSucias = java.util.concurrent.ConcurrentHashMap.newKeySet();
        /** Recapturas hechas por aviso de cambio de bloque. */
        public int recapturasPorAviso;
        /** Visitas a secciones con el chunk descargado (se dejan como estaban). */
        public int seccionesDescargadas;
        /** Secciones anotadas al expandir, esperando su primera malla. */
        final java.util.ArrayDeque<SectionTrack> altasPendientes = new java.util.ArrayDeque<>();
        /** Altas capturadas (su tiempo total va en {@code nanosAltas}). */
        public int altasCapturadas;
        long nanosAltas;
        /** Altas capturadas al descargarse el nivel de la toma. */
        public int altasEnCierre;
        /** Altas que no se llegaron a capturar. */
        public int altasDescartadas;
        /** Máximo de secciones sucias en cola. */
        public int suciasMaximas;
        /** Versiones no agregadas por ser iguales a la anterior. */
        public int versionesIguales;
        /** Versiones que reusaron la malla de una versión anterior. */
        public int versionesReusadas;
        /** Entidades de bloque: muestras con malla distinta a la anterior del mismo bloque. */
        public int muestrasBloqueNuevas;
        /** Entidades de bloque que reusaron la malla de la muestra anterior. */
        public int muestrasBloqueReusadas;
        /** Última malla capturada por entidad de bloque, para reusarla si no cambió. */
        final Map<BlockPos, Buffers> ultimaMallaBloque = new HashMap<>();
        ClientLevel nivel;
        int minY; // fondo del nivel
        /** Cámara por muestra: {@code [t, x, y, z, yaw, pitch, fov, roll]} en coordenadas de escena. */
        public final List<float[]> camera = new ArrayList<>();
        public float fps;
        public float maxSeconds;
        public Predicate<Entity> filtroEntidades;
        double startTicks = -1; // tiempo de mundo al primer cuadro
        /**
         * Tiempo de grabación en ticks de juego; no avanza en pausa ni
         * retrocede. Dividido por 20 da el tiempo de escena en segundos.
         */
        double relojEscena;
        double ultimoReloj = Double.NaN; // última lectura del reloj
        long ticksCliente; // ticks de juego avanzados; se muestran al terminar para comparar contra el reloj del mundo
        /** Reloj en ticks de cliente, escalado por la duración medida de cada tick. */
        double ticksReales;
        /** Duración de un tick de juego en milisegundos de reloj real (ver {@link WorldRecorder#msPorTick}). */
        float msPorTick = 50;
        /** Toma pausada: ni los fotogramas ni el reloj de escena avanzan mientras siga en {@code true}. */
        boolean pausada;
        double pausaDesde; // tiempo del mundo al pausar
        /** Tramos de pausa ya cerrados, en tiempo del mundo {@code [desde, hasta]}. */
        public final List<double[]> pausas = new ArrayList<>();
        int retrocesosDeReloj; // se registran los primeros pocos, no todos
        int muestrasVistas; // cuántas muestras había al mirar por última vez
        long ultimoTickMundo = Long.MIN_VALUE; // reloj del mundo al mirar por última vez
        int ticksSinMuestra; // ticks del mundo consecutivos sin cuadro
        int huecosSinCuadros; // huecos que llegaron al umbral
        int ticksEnHuecos; // suma de los ticks de esos huecos
        Path archivoMove; // la pista de movimientos, ya cerrada
        boolean moveDeEstaEscena; // la sesión de move la empezó esta toma (si era ajena no se cierra)
        Path carpetaFoto; // el mundo fotografiado, si se alcanzó a abrir
        double nextSample;
        int scanCursor;
        public int sectionRecaptures;
        final Map<SectionPos, SectionTrack> bySection = new HashMap<>();
        /** Terreno lejano: tiles LOD por coordenadas de tile de 64 bloques. */
        public final Map<Long, LodTile> lod = new java.util.LinkedHashMap<>();
        /** Tiempos de escena en que cambió la zona, con su ordinal. */
        public final List<float[]> zonas = new ArrayList<>();
        public net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> dimension;
        int ticks;
        ZonaDetector.Zona zonaActual;
        public int radioMax; // radio pedido, en bloques
        /** Si al cerrar se vuelcan los tiles que dibujaba Distant Horizons. */
        boolean capturandoDh;
        int radioDetalleDh; // plano cercano de DH (bloques) al empezar
        int limiteLodPropio = Integer.MAX_VALUE; // tope de radio del LOD propio: el plano cercano de DH si está activo
        public byte[] atlasDh; // atlas de texturas del volcado de DH
        final java.util.Set<Long> columnasGrabadas = new java.util.HashSet<>(); // columnas de chunk con secciones grabadas
        /** Chunks cargados capturados como secciones. */
        final java.util.Set<Long> chunksReales = new java.util.HashSet<>();
        /** Chunks que usó el LOD propio. */
        final java.util.Set<Long> chunksLodPropio = new java.util.HashSet<>();
        int ultimoInformeJugadores = -1; // segundo del último informe de jugadores
        final Map<UUID, String> estadoJugador = new HashMap<>(); // último motivo informado por jugador
    }

    /**
     * Null when no session is recording.
     */
    private static Session current;
    public static boolean dhInstalado() { return net.neoforged.fml.ModList.get() != null && net.neoforged.fml.ModList.get().isLoaded("distanthorizons"); }

    /** Arma el puente con Distant Horizons al entrar, si está instalado. */
    public static void prepararDh() { if (dhInstalado()) DhLodPuente.armarAlEntrar(); }

    @SubscribeEvent
    public static void onLoggingIn(net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent.LoggingIn event) { prepararDh(); }

    /** Áreas que expone Distant Horizons; vacía si no está instalado o falla. */
    public static java.util.List<SeccionDh> areasDh() {
        if (!dhInstalado()) return java.util.List.of();
        try { return DhLodPuente.areasDh(); } catch (Throwable t) { return java.util.List.of(); }
    }

    /** Radio (bloques) alrededor de la cámara dentro del que se graban entidades. */
    private static final int RADIO_ENTIDADES = Integer.getInteger("welvezo.radioEntidades", 80);
    /** Tope de entidades por cuadro (entran primero los jugadores y después las más cercanas a la cámara). */
    private static final int MAX_ENTIDADES = Integer.getInteger("welvezo.maxEntidades", 120);

    /** Alcance supuesto del LOD de Distant Horizons, en bloques. */
    public static final int HORIZONTE_DH = Integer.getInteger("welvezo.dh.horizonte", 1024);

    private static int numeroToma = 0;

    /** Número correlativo de la toma en la sesión. */
    public static int numeroToma() { return numeroToma; }

    /** Tile de terreno lejano. */
    public static final class LodTile {
        public final int tx, tz; // índices de tile
        public final float start;
        public final List<float[]> verts;
        public final int celda;
        public boolean texturado;
        public final boolean dh; // tile de Distant Horizons
        public boolean transparente;

        LodTile(int tx, int tz, float start, List<float[]> verts, int celda) {
            this(tx, tz, start, verts, celda, false);
        }

        public LodTile(int tx, int tz, float start, List<float[]> verts, int celda, boolean dh) {
            this.tx = tx;
            this.tz = tz;
            this.start = start;
            this.verts = verts;
            this.celda = celda;
            this.dh = dh;
        }
    }

    /**
     * Qué rango capturar según la zona: radio de detalle, cuánto hacia
     * abajo y hacia arriba, radio (bloques) del terreno lejano propio
     * ({@code 0} = no grabarlo) y si la altura se mide desde el suelo.
     */
    public record Politica(int detalle, int abajo, int arriba, int lod, boolean relativoAlSuelo) {
        public static Politica para(ZonaDetector.Zona z) {
            // Forzar un radio de detalle por propiedad salta esta tabla.
            int d = Integer.getInteger("welvezo.detalle", 0);
            int l = Integer.getInteger("welvezo.lod", 0);
            // A forced detail radius uses fixed values and ignores the zone; welvezo.lod falls back
            // to 256.
            if (d > 0) return new Politica(d, 24, 48, l > 0 ? l : 256, true);
            // Without a zone there is no far terrain and height is measured from the subject.
            if (z == null) return new Politica(32, 24, 32, 0, false);
            return switch (z) {
                case SUPERFICIE, SUBMARINO -> new Politica(48, 24, 48, 256, true);
                case CIELO -> new Politica(48, 16, 64, 320, true);
                case CUEVA -> new Politica(24, 16, 16, 0, false);
                case CUEVA_PROFUNDA -> new Politica(20, 14, 14, 0, false);
                case INFIERNO -> new Politica(64, 48, 48, 0, false);
                case END -> new Politica(48, 32, 48, 256, false);
                case OTRA_DIMENSION -> new Politica(32, 24, 24, 0, false);
            };
        }
    }

    /** Tiempo por tick para capturar secciones durante la toma. */
    private static final long PRESUPUESTO_NS = Long.getLong("welvezo.secciones.msPorTick", 12) * 1_000_000L;

    /** Tope de tiempo para capturar las altas pendientes cuando se descarga el nivel de la toma. */
    private static final long CIERRE_MAX_NS = Long.getLong("welvezo.cierre.msMax", 30000) * 1_000_000L;
    private static final int SECTIONS_PER_TICK = 32; // secciones revisadas por tick en la barrida
    /** Cuántas versiones anteriores de una sección se comparan para reusar su malla. */
    private static final int VERSIONES_A_COMPARAR = 8;
    /** Exportación en curso, por lotes. */
    private static ExportPorLotes exportando;

    /** Marca sucia la sección del bloque cambiado y, si está en un borde, también la vecina. */
    public static void bloqueCambio(BlockPos pos) {
        Session s = current;
        if (s == null) return;
        SectionPos sp = SectionPos.of(pos);
        s.seccionesSucias.add(sp.asLong());
        // Oclusión y luz cruzan la frontera de sección: un cambio en el
        // borde puede alterar la malla de la vecina.
        int lx = pos.getX() & 15, ly = pos.getY() & 15, lz = pos.getZ() & 15;
        // The & 15 gives the local coordinate even for negative positions. For example, x=-1 gives
        // 15, so the +x neighbour is marked.
        if (lx == 0) s.seccionesSucias.add(net.minecraft.core.SectionPos.asLong(sp.x() - 1, sp.y(), sp.z()));
        else if (lx == 15) s.seccionesSucias.add(net.minecraft.core.SectionPos.asLong(sp.x() + 1, sp.y(), sp.z()));
        if (ly == 0) s.seccionesSucias.add(net.minecraft.core.SectionPos.asLong(sp.x(), sp.y() - 1, sp.z()));
        else if (ly == 15) s.seccionesSucias.add(net.minecraft.core.SectionPos.asLong(sp.x(), sp.y() + 1, sp.z()));
        if (lz == 0) s.seccionesSucias.add(net.minecraft.core.SectionPos.asLong(sp.x(), sp.y(), sp.z() - 1));
        else if (lz == 15) s.seccionesSucias.add(net.minecraft.core.SectionPos.asLong(sp.x(), sp.y(), sp.z() + 1));
    }

    /**
     * Informa por qué cada jugador se graba o no: como mucho una vez por
     * segundo, y de cada jugador solo cuando cambia el motivo.
     */
    private static void informeJugadores(Minecraft mc, Session s, float t, java.util.Map<UUID, String> motivo) {
        // A tracked player missing from this frame's entity loop gets this reason.
        for (EntityTrack tr : s.entities.values())
            if (tr.entity instanceof Player && !motivo.containsKey(tr.entity.getUUID()))
                motivo.put(tr.entity.getUUID(), "no esta en el mundo del cliente");
        // Reports happen at most once per whole second of scene time. Reasons are still gathered
        // every frame.
        int seg = (int) t;
        if (seg == s.ultimoInformeJugadores) return;
        s.ultimoInformeJugadores = seg;
        motivo.forEach((uuid, m) -> {
            // put returns the previous reason, so only a changed reason is logged. The first
            // report of a player is also logged because the previous is null.
            if (!m.equals(s.estadoJugador.put(uuid, m))) {
                net.minecraft.world.entity.player.Player p = mc.level.getPlayerByUUID(uuid);
                WelveZo.LOG.info("jugador {} (t={}): {}",
                    p != null ? p.getGameProfile().getName() : uuid, String.format(Locale.ROOT, "%.1f", t), m);
            }
        });
    }

    /**
     * Firma del equipamiento de una entidad viva: objeto, tinte y adorno de
     * cada ranura. {@code 0} si no es una entidad viva.
     */
    private static long claveEquipo(net.minecraft.world.entity.Entity e) {
        if (!(e instanceof net.minecraft.world.entity.LivingEntity viva)) return 0L;
        long h = 1125899906842597L;
        for (net.minecraft.world.entity.EquipmentSlot ranura : net.minecraft.world.entity.EquipmentSlot.values()) {
            net.minecraft.world.item.ItemStack pila = viva.getItemBySlot(ranura);
            // The item is hashed by identity, so the key only compares within one run and is not
            // meant to be stored.
            h = h * 31 + (pila.isEmpty() ? 0 : System.identityHashCode(pila.getItem()));
            Object tinte = pila.get(net.minecraft.core.component.DataComponents.DYED_COLOR);
            Object adorno = pila.get(net.minecraft.core.component.DataComponents.TRIM);
            h = h * 31 + (tinte == null ? 0 : tinte.hashCode());
            h = h * 31 + (adorno == null ? 0 : adorno.hashCode());
        }
        return h;
    }

    private WorldRecorder() {
    }

    public static boolean busy() {
        return current != null;
    }

    /** Columnas de chunk con secciones en la toma, empacadas como {@code x << 32 ^ z}. */
    public static Set<Long> chunksDeLaToma() {
        Session s = current;
        if (s == null) return Set.of();
        Set<Long> out = new HashSet<>();
        // z is masked to 32 bits so a negative z does not sign-extend over x. For example, x=1,
        // z=-1 pack to 0x00000001FFFFFFFF.
        for (SectionPos sp : s.bySection.keySet())
            out.add(((long) sp.x() << 32) ^ (sp.z() & 0xFFFFFFFFL));
        return out;
    }

    public static void start(int radius, float fps, float maxSeconds, Consumer<Path> done) {
        start(radius, fps, maxSeconds, done, null);
    }

    public static void start(int radius, float fps, float maxSeconds, Consumer<Path> done,
            Predicate<Entity> filtroEntidades) {
        Minecraft mc = Minecraft.getInstance();
        // Starting does nothing without a world or player, or while another session is recording.
        if (mc.level == null || mc.player == null || current != null) return;
        if (exportando != null) {
            mc.player.displayClientMessage(Component.literal("Todavia se esta exportando la escena anterior"), false);
            return;
        }
        OpcionesGrabacion.asegurarLeido();
        Session s = new Session();
        // Origen de escena alineado a la sección del jugador.
        BlockPos c = mc.player.blockPosition();
        // Clearing the low four bits floors to the section corner, negative values included. For
        // example, -1 becomes -16 and 37 becomes 32.
        s.min = new BlockPos(c.getX() & ~15, c.getY() & ~15, c.getZ() & ~15);
        s.fps = fps;
        s.maxSeconds = maxSeconds;
        s.filtroEntidades = filtroEntidades;
        s.dimension = mc.level.dimension();
        s.nivel = mc.level;
        s.minY = mc.level.getMinBuildHeight();
        s.radioMax = radius;
        // Diagnóstico de la zona y de los chunks cargados al empezar.
        ZonaDetector.Lectura lect = ZonaDetector.leer(mc.level, mc.player.getEyePosition());
        WelveZo.LOG.info("zona al empezar: {} en {} (chunk cargado={}, suelo={}, profundidad={}, techo={}, apertura={})",
            lect.zona(), mc.player.blockPosition().toShortString(),
            WorldCapture.chunkReal(mc.level, mc.player.getBlockX() >> 4, mc.player.getBlockZ() >> 4) != null,
            lect.suelo(), lect.profundidad(), lect.techo(), lect.apertura());
        WelveZo.LOG.info("chunks cargados en el cliente: {} (distancia de render {}), radio pedido {}",
            mc.level.getChunkSource().getLoadedChunksCount(),
            mc.options.getEffectiveRenderDistance(), radius);
        dev.welvezo.compat.ModsCompat.revisarEntorno();
        if (dev.welvezo.mapa.Seleccion.actual() != null)
            WelveZo.LOG.info("zona del mapa activa: se graba solo {}", dev.welvezo.mapa.Seleccion.actual());
        else if (dev.welvezo.mapa.Seleccion.marcada() != null)
            WelveZo.LOG.info("zona del mapa en espera (es de otra dimension): {}; se graba sin recorte",
                dev.welvezo.mapa.Seleccion.marcada());
        else WelveZo.LOG.info("sin zona del mapa: se graba todo lo cargado");
        // DH is only used when the starting zone records its own far terrain (lod > 0).
        boolean conDh = OpcionesGrabacion.incluirDh && dhInstalado()
            && Politica.para(ZonaDetector.leer(mc.level, mc.player.getEyePosition()).zona()).lod() > 0;
        int cercaDh = -1;
        if (conDh) {
            // El LOD propio llega hasta el plano cercano de DH; de ahí en
            // adelante manda DH.
            cercaDh = DhLodPuente.planoCercano(mc.getTimer().getGameTimeDeltaPartialTick(false));
            // Without a near plane from DH, the render distance in blocks is used as the limit.
            if (cercaDh <= 0) cercaDh = mc.options.getEffectiveRenderDistance() * 16;
            s.limiteLodPropio = cercaDh;
        }
        long t0 = System.nanoTime();
        // The first call has no tile cap and time 0, so all far tiles are present from the start.
        // Sections are only queued here.
        expandir(mc, s, 0, Integer.MAX_VALUE); // alta inicial
        WelveZo.LOG.info("alta inicial: {} secciones anotadas y {} tiles LOD en {} ms; las secciones se capturan de a poco, {} ms por tick",
            s.sections.size(), s.lod.size(),
            (System.nanoTime() - t0) / 1_000_000, PRESUPUESTO_NS / 1_000_000);
        if (conDh) {
            s.capturandoDh = dev.welvezo.world.DhLodPuente.yaArmada()
                || dev.welvezo.world.DhLodPuente.armar();
            s.radioDetalleDh = cercaDh;
            WelveZo.LOG.info("DH: plano cercano de DH a {} bloques; LOD propio hasta ahi, DH desde ahi", cercaDh);
        }
        dev.welvezo.export.MallaBase.abrir(s);
        dev.welvezo.capture.PartNamer.tomarMedicion();
        LodBuilder.olvidarColores();
        Path tmp = mc.gameDirectory.toPath().resolve("welvezo-exports").resolve("tmp");
        limpiarFotosViejas(tmp);
        Glb.carpetaTemporal = tmp;
        Path carpetaFoto = tmp.resolve("foto-" + System.currentTimeMillis());
        FotoMundo.empezar(carpetaFoto);
        if (FotoMundo.activa()) s.carpetaFoto = carpetaFoto;
        // Una sesión de move ya abierta aparte ni se toca ni se cierra:
        // esa pista no va dentro de esta escena.
        if (dev.welvezo.move.GrabadorMove.grabando()) {
            WelveZo.LOG.info("move ya estaba grabando aparte: esa pista no va dentro de la escena");
        } else if (dev.welvezo.move.GrabadorMove.empezar() != null) {
            s.moveDeEstaEscena = true;
        }
        // The session becomes current only after setup, so the tick and render handlers never see
        // it half built.
        current = s;
        SensorDibujo.grabando(true);
        numeroToma++;
        onDone = done;
        WelveZo.LOG.info("grabacion de mundo en {}: zona {}, {} secciones ({} por capturar), {} tiles LOD",
            s.dimension.location(), s.zonaActual, s.sections.size(), s.altasPendientes.size(), s.lod.size());
    }

    private static Consumer<Path> onDone;

    public static void stop() {
        Session s = current;
        // current is cleared first, so events that arrive while stopping already see no session.
        current = null;
        if (s == null) return;
        WelveZo.LOG.info("poses de mobs: {} (juego = del dibujo del juego; el resto, segundo render)",
            dev.welvezo.capture.SensorDibujo.usos());
        long[] rig = Rigidez.costo();
        WelveZo.LOG.info("rigidez: {} verificaciones (entidad y cuadro), {} us cada una en promedio",
            rig[1], rig[1] == 0 ? 0 : String.format("%.1f", rig[0] / 1000.0 / rig[1]));
        SensorDibujo.grabando(false);
        // Una pausa abierta al cerrarse la toma se cierra contra el reloj del
        // mundo (o en su mismo inicio si el mundo ya no está).
        if (s.pausada) {
            // A pause still open is closed here so the list of pauses always holds closed spans.
            Minecraft mcp = Minecraft.getInstance();
            s.pausas.add(new double[]{s.pausaDesde, mcp.level != null ? mcp.level.getGameTime() : s.pausaDesde});
            s.pausada = false;
        }
        if (s.moveDeEstaEscena) {
            s.archivoMove = dev.welvezo.move.GrabadorMove.terminar();
        }
        WelveZo.LOG.info("secciones: {} recapturas, {} por aviso de bloque y {} por la barrida; {} visitas a secciones con el chunk descargado (se dejan como estaban)",
            s.sectionRecaptures, s.recapturasPorAviso,
            s.sectionRecaptures - s.recapturasPorAviso, s.seccionesDescargadas);
        cerrarHueco(s);
        if (Minecraft.getInstance().level != null && s.startTicks >= 0) {
            WelveZo.LOG.info("reloj: {} ticks de cliente; getGameTime avanzo {} (diferencia {})",
                s.ticksCliente,
                String.format("%.0f", Minecraft.getInstance().level.getGameTime() - s.startTicks),
                String.format("%.0f", Minecraft.getInstance().level.getGameTime() - s.startTicks - s.ticksCliente));
        }
        long[] pn = dev.welvezo.capture.PartNamer.tomarMedicion();
        if (pn[0] > 0) WelveZo.LOG.info("PartNamer: {} instalaciones, {} ms en total ({} us cada una)",
            pn[0], pn[1] / 1_000_000, String.format("%.1f", pn[1] / 1000.0 / pn[0]));
        if (s.huecosSinCuadros > 0) WelveZo.LOG.warn(
            "la toma tuvo {} huecos sin fotogramas, {} s en total",
            s.huecosSinCuadros, String.format("%.1f", s.ticksEnHuecos / 20f));
        if (s.retrocesosDeReloj > 0) WelveZo.LOG.info("el reloj del mundo retrocedio {} veces durante la toma; la escena quedo monotona",
            s.retrocesosDeReloj);
        WelveZo.LOG.info("altas: {} capturadas grabando en {} ms ({} ms promedio), {} pendientes para la exportacion; avisos acumulados como maximo {}",
            s.altasCapturadas, s.nanosAltas / 1_000_000,
            s.altasCapturadas == 0 ? "0" : String.format("%.2f", s.nanosAltas / 1e6 / s.altasCapturadas),
            s.altasPendientes.size(), s.suciasMaximas);
        WelveZo.LOG.info("mallas: {} versiones de seccion iguales a la anterior (no se agregaron), {} reusadas; bloques animados {} muestras con malla nueva y {} reusando la anterior",
            s.versionesIguales, s.versionesReusadas, s.muestrasBloqueNuevas, s.muestrasBloqueReusadas);
        FotoMundo.terminar();
        s.ultimaMallaBloque.clear();
        // Tiles de Distant Horizons: se vuelcan acá, con el nivel todavía a mano.
        Minecraft mc = Minecraft.getInstance();
        if (s.capturandoDh) {
            int n = dev.welvezo.world.DhLodPuente.volcar(s, s.minY,
                mc.player != null ? mc.player.blockPosition() : s.min);
            WelveZo.LOG.info("DH: {} tiles capturados de lo que Distant Horizons dibujaba", n);
        }
        // La exportación corre por pasos en los ticks siguientes ({@link #avanzarExportacion}).
        exportando = new ExportPorLotes(s);
        // The export screen is only shown if nothing else is on screen; otherwise
        // avanzarExportacion shows it on a later tick.
        if (ReplayBridge.sinPantalla(mc))
            mc.setScreen(exportando.esperandoEleccion() ? new PantallaElegirMobs(exportando) : new PantallaExportando(exportando));
    }

    /** Si la toma está en pausa. */
    public static boolean pausada() {
        Session s = current;
        return s != null && s.pausada;
    }

    /**
     * Pausa o reanuda la toma. En pausa no se guardan muestras ni avanza el
     * reloj de escena. Devuelve el nuevo estado, o {@code null} si no hay
     * toma o mundo.
     */
    public static Boolean alternarPausa() {
        Session s = current;
        Minecraft mc = Minecraft.getInstance();
        if (s == null || mc.level == null) return null;
        double ahora = mc.level.getGameTime();
        if (s.pausada) {
            s.pausas.add(new double[]{s.pausaDesde, ahora});
            s.pausada = false;
            WelveZo.LOG.info("toma: sigue (pausa de {} s)", String.format("%.1f", (ahora - s.pausaDesde) / 20));
        } else {
            s.pausaDesde = ahora;
            s.pausada = true;
            WelveZo.LOG.info("toma: en pausa en t={}", String.format("%.1f", s.relojEscena / 20));
        }
        return s.pausada;
    }

    /** Hay una exportación en curso: el llamador no debería empezar otra grabación encima. */
    public static boolean exportando() {
        return exportando != null;
    }

    /**
     * Avanza la exportación en curso un paso por tick, mostrando su pantalla,
     * y al terminar avisa el resultado.
     */
    private static void avanzarExportacion(Minecraft mc) {
        ExportPorLotes e = exportando;
        if (e == null) return;
        if (e.esperandoEleccion() && ReplayBridge.sinPantalla(mc))
            mc.setScreen(new PantallaElegirMobs(e));
        else if (mc.screen == null && mc.hasSingleplayerServer() && !e.terminado())
            mc.setScreen(new PantallaExportando(e));
        if (!e.paso()) return;
        exportando = null;
        // A finished export with no error has a result folder; otherwise dir is null.
        Path dir = e.error() == null ? e.resultado() : null;
        if (mc.screen instanceof PantallaExportando || mc.screen instanceof PantallaElegirMobs)
            mc.setScreen(null);
        // A cancelled export reports null even if files were produced.
        if (e.cancelada()) { dir = null; if (mc.player != null)
            mc.player.displayClientMessage(Component.literal("WelveZo: exportacion cancelada, no se guardo nada"), false); }
        else if (mc.player != null) {
            mc.player.displayClientMessage(Component.literal(
                dir != null ? "Escena grabada: " + (e.archivoMcscene() != null ? e.archivoMcscene() : dir)
                            : "Fallo la exportacion: " + e.error().getMessage()), false);
            if (dir != null) Apoyo.alTerminarEscena(mc);
        }
        // The callback gets null on failure or cancel.
        if (onDone != null) onDone.accept(dir);
    }

    /**
     * Anota las secciones nuevas alrededor del sujeto según la política de su
     * zona, y agrega tiles LOD del terreno lejano.
     *
     * @param maxLod tope de tiles LOD nuevos por llamada
     */
    private static void expandir(Minecraft mc, Session s, float t, int maxLod) {
        Entity suj = ZonaCliente.sujeto(mc);
        if (suj == null) return;
        ZonaDetector.Zona z = ZonaCliente.zona();
        if (z == null) z = ZonaDetector.leer(mc.level, suj.getEyePosition()).zona();
        if (z != s.zonaActual) {
            s.zonaActual = z;
            s.zonas.add(new float[]{t, z.ordinal()});
            WelveZo.LOG.info("zona: {} (t={})", z.nombre, t);
        }
        Politica pol = Politica.para(z);
        // The zone radius is capped by the radius asked for at start.
        int det = OpcionesGrabacion.radioEfectivo(Math.min(pol.detalle(), s.radioMax));
        BlockPos p = suj.blockPosition();
        int yBase = pol.relativoAlSuelo() ? ZonaDetector.suelo(mc.level, p.getX(), p.getZ()) : p.getY();
        // El rango vertical cubre tanto la altura del sujeto como la del suelo.
        int hondo = OpcionesGrabacion.abajoEfectivo(pol.abajo());
        int alto = OpcionesGrabacion.arribaEfectivo(pol.arriba());
        // The vertical range spans both the subject and the ground. For example, y=20, ground 64,
        // 24 down and 48 up give -4 to 112, clamped to the build height.
        int yMin = Math.max(mc.level.getMinBuildHeight(), Math.min(p.getY(), yBase) - hondo);
        int yMax = Math.min(mc.level.getMaxBuildHeight() - 1, Math.max(p.getY(), yBase) + alto);
        int nuevas = 0;
        List<SectionTrack> altas = new ArrayList<>();
        // Subtraction binds tighter than >>, so this is (x - det) >> 4, and the arithmetic shift
        // floors negatives. For example, x=-5, det=32 gives -3.
        for (int sx = p.getX() - det >> 4; sx <= (p.getX() + det) >> 4; sx++)
            for (int sz = p.getZ() - det >> 4; sz <= (p.getZ() + det) >> 4; sz++) {
                // Solo chunks cargados y dentro de la zona del mapa.
                LevelChunk lc = WorldCapture.chunkReal(mc.level, sx, sz);
                if (lc == null) continue;
                if (!dev.welvezo.mapa.Seleccion.entraChunk(sx, sz)) continue;
                for (int sy = yMin >> 4; sy <= yMax >> 4; sy++) {
                    SectionPos sp = SectionPos.of(sx, sy, sz);
                    if (s.bySection.containsKey(sp)) continue;
                    // The cap is read on every iteration and skips with continue, so once it is
                    // reached no new sections are added anywhere in the loop.
                    if (s.sections.size() >= Integer.getInteger("welvezo.maxSecciones", 6000)) continue;
                    SectionTrack tr = new SectionTrack(sp);
                    tr.pendiente = true; // sin versión aún: se captura de a poco en los ticks
                    altas.add(tr);
                    s.sections.add(tr);
                    s.bySection.put(sp, tr);
                    s.columnasGrabadas.add(net.minecraft.world.level.ChunkPos.asLong(sp.x(), sp.z()));
                    // This uses the same packing as chunksDeLaToma (x high, z masked low), which
                    // differs from ChunkPos.asLong on the line above.
                    s.chunksReales.add((long) sp.x() << 32 ^ (sp.z() & 0xFFFFFFFFL));
                    nuevas++;
                }
            }
        // Las altas se capturan de la más cercana al sujeto a la más lejana.
        int px = p.getX(), py = p.getY(), pz = p.getZ();
        // Sections are sorted by squared distance from their centre (corner + 8) to the subject,
        // so the nearest get their first mesh first.
        altas.sort(java.util.Comparator.comparingDouble(sec -> {
            double dx = sec.pos.minBlockX() + 8 - px, dy = sec.pos.minBlockY() + 8 - py, dz = sec.pos.minBlockZ() + 8 - pz;
            return dx * dx + dy * dy + dz * dz;
        }));
        s.altasPendientes.addAll(altas);
        // Terreno lejano propio: el radio de la política, sin pasar el límite
        // que deja Distant Horizons.
        int lodR = OpcionesGrabacion.lodPropio ? Math.min(pol.lod(), s.limiteLodPropio) : 0;
        int hechos = 0; // tiles nuevos en esta llamada
        if (lodR > 0) {
            // floorDiv keeps negative coordinates in the right tile. For example, -1 is in tile
            // -1, not 0.
            int t0x = Math.floorDiv(p.getX() - lodR, 64),
                t1x = Math.floorDiv(p.getX() + lodR, 64);
            int t0z = Math.floorDiv(p.getZ() - lodR, 64),
                t1z = Math.floorDiv(p.getZ() + lodR, 64);
            for (int tx = t0x; tx <= t1x && hechos < maxLod; tx++) for (int tz = t0z; tz <= t1z && hechos < maxLod; tz++) {
                // The tile key uses the same x-high, z-masked packing, so negative tile indices do
                // not collide.
                long key = ((long) tx << 32) ^ (tz & 0xFFFFFFFFL);
                if (s.lod.containsKey(key)) continue;
                // Recorte circular por el centro del tile.
                double d = Math.hypot(tx * 64.0 + 32.0 - p.getX(),
                    tz * 64.0 + 32.0 - p.getZ());
                // A tile is kept if its centre lies within lodR + 45 blocks. For example, lodR 256
                // keeps centres up to 301 blocks away.
                if (d > lodR + 45) continue;
                if (!dev.welvezo.mapa.Seleccion.entra(tx * 64 + 32, tz * 64 + 32)) continue;
                List<float[]> v = LodBuilder.tile(mc.level, tx, tz, s.min, p, det, s.chunksLodPropio, s.chunksReales);
                s.lod.put(key, new LodTile(tx, tz, t, v, LodBuilder.celda(d)));
                hechos++;
            }
        }
        if (nuevas > 0 || hechos > 0) WelveZo.LOG.debug("expandir: +{} secciones, +{} tiles LOD", nuevas, hechos);
    }

    private static void captureSection(Minecraft mc, Session s, SectionTrack t, float time) {
        // Hash 0 means the section could not be read. No version is added, and the track keeps no
        // entry for this time.
        if (t.hash == 0L) return; // sección no lista: no se anota nada
        // Hash 1 is handled as an empty section without building a mesh.
        if (t.hash == 1L) { anotarVacia(s, t, time); return; }
        BlockPos from = t.pos.origin();
        BlockPos to = from.offset(15, 15, 15);
        // staticMesh también llena las luces de la sesión.
        Buffers mesh = WorldCapture.staticMesh(mc.level, from, to, s.min, s.luces);
        if (mesh.vertexCount() == 0) { // sin caras: sección vacía
            anotarVacia(s, t, time);
            return;
        }
        agregarMalla(s, t, time, mesh);
    }

    /** Una sección vacía también es una versión; no se repite si la última ya era vacía. */
    private static void anotarVacia(Session s, SectionTrack t, float time) {
        int n = t.versions.size();
        if (n > 0 && t.versions.get(n - 1).mesh == null) {
            s.versionesIguales++;
            return;
        }
        t.versions.add(new Version(time, null));
    }

    /**
     * Agrega la malla como versión nueva, salvo que iguale a la última. Si
     * iguala a una de las anteriores recientes, la versión nueva reusa esa malla.
     */
    private static void agregarMalla(Session s, SectionTrack t, float time, Buffers mesh) {
        int n = t.versions.size();
        if (n > 0 && iguales(t.versions.get(n - 1).mesh, mesh)) {
            s.versionesIguales++;
            return;
        }
        // Hacia atrás: de la más reciente a la más vieja.
        for (int i = n - 2; i >= Math.max(0, n - 1 - VERSIONES_A_COMPARAR); i--) {
            Buffers vieja = t.versions.get(i).mesh;
            if (iguales(vieja, mesh)) {
                t.versions.add(new Version(time, vieja));
                s.versionesReusadas++;
                return;
            }
        }
        t.versions.add(new Version(time, mesh));
    }

    static boolean iguales(Buffers a, Buffers b) {
        if (a == b) return true; // versiones que reusan el mismo Buffers
        // Equal sink counts plus every key of a found in b means both have the same key set.
        if (a == null || b == null || a.sinks.size() != b.sinks.size()) return false;
        for (var e : a.sinks.entrySet()) {
            Sink o = b.sinks.get(e.getKey());
            if (o == null) return false;
            List<float[]> va = e.getValue().vertices, vb = o.vertices;
            if (va.size() != vb.size()) return false;
            for (int i = 0; i < va.size(); i++) {
                float[] x = va.get(i), y = vb.get(i);
                if (x.length != y.length) return false;
                // Raw bit comparison: identical NaN bits count as equal, while 0.0 and -0.0 count
                // as different.
                for (int k = 0; k < x.length; k++)
                    if (Float.floatToRawIntBits(x[k]) != Float.floatToRawIntBits(y[k])) return false;
            }
        }
        return true;
    }

    /** Primera captura de una sección anotada por {@link #expandir}. */
    private static void capturarAlta(Minecraft mc, Session s, SectionTrack st, float t) {
        long t0 = System.nanoTime();
        st.pendiente = false;
        st.hash = WorldCapture.sectionHash(mc.level, st.pos);
        captureSection(mc, s, st, t);
        s.altasCapturadas++;
        s.nanosAltas += System.nanoTime() - t0;
    }

    /**
     * Captura altas pendientes hasta agotar el presupuesto de tiempo. Si ya no
     * se está en el nivel de la toma, las descarta.
     *
     * @return cuántas altas quedaron pendientes
     */
    static int capturarPendientes(Session session, long presupuestoNs, float t) {
        Minecraft mc = Minecraft.getInstance();
        // If the level is gone, the sections still pending are only counted as discarded. Sections
        // already captured through the dirty path have pendiente false and are not counted.
        if (mc.level == null || mc.level != session.nivel) {
            // El nivel de la toma ya no está: estas secciones no se pueden capturar.
            for (SectionTrack st : session.altasPendientes)
                if (st.pendiente) session.altasDescartadas++;
            if (session.altasDescartadas > 0) WelveZo.LOG.warn(
                "{} secciones anotadas no se llegaron a capturar: ya no se esta en ese mundo",
                session.altasDescartadas);
            session.altasPendientes.clear();
            return 0;
        }
        long fin = System.nanoTime() + presupuestoNs;
        while (!session.altasPendientes.isEmpty() && System.nanoTime() < fin) {
            SectionTrack st = session.altasPendientes.poll();
            // Entries may already have been captured through the dirty path; those are dropped
            // without counting.
            if (st.pendiente) {
                capturarAlta(mc, session, st, t);
                session.altasEnCierre++;
            }
        }
        return session.altasPendientes.size();
    }

    /**
     * Borra las fotos del mundo ({@code foto-}) y los temporales de .glb
     * ({@code welvezo-glb-*.bin}) que dejaron tomas anteriores, si no hay una
     * foto en curso.
     */
    private static void limpiarFotosViejas(Path tmp) {
        // Old photos are kept while a photo is running, so its folder is not deleted.
        if (FotoMundo.activa() || !Files.isDirectory(tmp)) return;
        int n = 0;
        try (Stream<Path> hijos = Files.list(tmp)) {
            for (Path p : (Iterable<Path>) hijos::iterator) {
                String nombre = p.getFileName().toString();
                if (nombre.startsWith("foto-")) { borrarCarpeta(p); n++; }
                else if (nombre.startsWith("welvezo-glb-") && nombre.endsWith(".bin")) {
                    try {
                        Files.deleteIfExists(p);
                        WelveZo.LOG.info("se borro un temporal de .glb de una exportacion anterior: {}", p);
                    } catch (IOException e) {
                        WelveZo.LOG.warn("no se pudo borrar el temporal {}", p, e);
                    }
                }
            }
        } catch (IOException e) {
            WelveZo.LOG.warn("no se pudieron revisar las fotos viejas en {}", tmp, e);
        }
        if (n > 0) WelveZo.LOG.info("se borraron {} fotos del mundo de tomas anteriores que no se exportaron", n);
    }

    /** Borra una carpeta con todo su contenido. */
    static void borrarCarpeta(Path p) {
        if (p == null || !Files.exists(p)) return;
        try (Stream<Path> todo = Files.walk(p)) {
            // Reverse order deletes children before their folder, so each folder is empty when it
            // is deleted.
            todo.sorted(Comparator.reverseOrder()).forEach(q -> q.toFile().delete());
        } catch (IOException e) {
            WelveZo.LOG.warn("no se pudo borrar {}", p, e);
        }
    }

    /** Registra el estado de superposición (daño/flash), solo cuando cambia. */
    private static void anotarOverlay(EntityTrack tr, float t, int overlay) {
        // Overlay combinado: U = intensidad del destello blanco (0-15),
        // V < 8 = tinte rojo de daño.
        float rojo = 0, blanco = 0;
        if (overlay >= 0) {
            // The low 16 bits are read as U and the high bits as V. For example, overlay = 15 |
            // (10 << 16) gives V=10, so the result is white 0.75 and no red.
            int u = overlay & 0xFFFF, v = overlay >>> 16;
            if (v < 8) rojo = 0.30196077f; // tinte rojo de daño
            else blanco = 0.75f * Math.min(u, 15) / 15f; // destello blanco
        }
        // Only changes are stored. Both fields start at 0, so a track with no damage or flash
        // keeps an empty list.
        if (rojo != tr.overlayRojo || blanco != tr.overlayBlanco) {
            tr.overlay.add(new float[]{t, rojo, blanco});
            tr.overlayRojo = rojo;
            tr.overlayBlanco = blanco;
        }
    }

    private static void medirTick(Minecraft mc, Session s) {
        s.msPorTick = msPorTick(mc, s.msPorTick);
    }

    /**
     * Duración de un tick de juego en milisegundos de reloj real, sacada de
     * la razón entre el delta de tiempo real y el de juego del DeltaTracker.
     * Cerca de 50 se fija en 50; si no, se suaviza hacia el valor medido. Ante
     * lecturas inválidas devuelve {@code anterior}.
     */
    public static float msPorTick(Minecraft mc, float anterior) {
        net.minecraft.client.DeltaTracker dt = mc.getTimer();
        float juego = dt.getGameTimeDeltaTicks(), real = dt.getRealtimeDeltaTicks();
        // Near-zero deltas (a frame with no time step) would blow the ratio up, so the previous
        // value is kept.
        if (juego <= 1e-4f || real <= 1e-4f) return anterior;
        // The ratio of real to game delta scales the nominal 50 ms tick. For example, real 2.0
        // over game 1.0 gives 100 ms per tick.
        float ms = 50f * real / juego;
        if (!Float.isFinite(ms) || ms < 1 || ms > 60_000) return anterior;
        // Within 1 ms of 50 the value snaps to exactly 50; otherwise it moves a quarter of the way
        // toward the reading. For example, game delta 1 and real delta 1.2 give 60 ms, and from 50
        // the result is 52.5.
        return Math.abs(ms - 50f) < 1f ? 50f : anterior + 0.25f * (ms - anterior);
    }

    /** Tiempo de escena actual en segundos; no avanza en pausa ni retrocede. */
    private static float now(Minecraft mc, float partial) {
        var s = current;
        medirTick(mc, s);
        // The reading is in ticks: whole ticks advanced plus the partial tick, scaled the same
        // way. For example, ticksReales 100, partial 0.5 and msPorTick 50 give 100.5.
        double ahora = s.ticksReales + partial * (s.msPorTick / 50.0);
        if (Double.isNaN(s.ultimoReloj)) s.ultimoReloj = ahora;
        // Only the change since the last reading is used, so the scene clock never adds a jump
        // backwards and never counts paused time.
        double d = ahora - s.ultimoReloj;
        // En pausa se sigue leyendo el reloj, pero ese tiempo no cuenta para la escena.
        if (d > 0) { if (!s.pausada) s.relojEscena += d; }
        else if (d < 0) {
            s.retrocesosDeReloj++;
            if (s.retrocesosDeReloj <= 3) WelveZo.LOG.info(
                "el reloj del mundo retrocedio {} ticks (el servidor corrigio la hora); la escena no retrocede",
                String.format("%.1f", -d));
        }
        // The reading is stored even while paused or going backwards, so resuming does not add the
        // paused span afterwards.
        s.ultimoReloj = ahora;
        return (float) (s.relojEscena / 20.0);
    }

    /**
     * Al descargarse el nivel de la toma: captura las secciones pendientes
     * mientras el nivel sigue entero, con un tope de tiempo, y cierra la toma.
     */
    @SubscribeEvent
    public static void onLevelUnload(LevelEvent.Unload event) {
        Session s = current;
        if (s == null || event.getLevel() != s.nivel) return;
        int antes = s.altasPendientes.size();
        long t0 = System.nanoTime();
        int quedan = capturarPendientes(
            s, CIERRE_MAX_NS, now(Minecraft.getInstance(), 0));
        WelveZo.LOG.info("el nivel de la toma se descarga: {} secciones pendientes capturadas en {} ms antes de perderlo ({} no entraron en el tope)",
            antes - quedan, (System.nanoTime() - t0) / 1_000_000, quedan);
        // Whatever did not fit in the time cap is counted as discarded and cleared, so stop
        // reports it as lost and not pending.
        if (quedan > 0) { s.altasDescartadas += quedan; s.altasPendientes.clear(); }
        stop();
    }

    @SubscribeEvent
    public static void onTick(ClientTickEvent.Post event) {
        Session s = current;
        Minecraft mc = Minecraft.getInstance();
        avanzarExportacion(mc); // los pasos de la exportación corren acá, con o sin una toma encendida
        if (s == null) return;
        // Si M corto la pista de esta toma, la que M abra despues es aparte: no va en la escena.
        if (s.moveDeEstaEscena && !dev.welvezo.move.GrabadorMove.grabando()) s.moveDeEstaEscena = false;
        // Scene ticks only advance while a level exists and the game is not paused.
        if (mc.level != null && !mc.isPaused()) {
            s.ticksCliente += 1;
            s.ticksReales += s.msPorTick / 50.0;
        }
        // This runs before the startTicks check, so leaving the world closes a session even before
        // its first frame.
        if (mc.level == null) { WelveZo.LOG.info("salio del mundo grabando: se cierra la escena con lo que se llego a grabar"); stop(); return; }
        if (s.startTicks < 0) return; // el tiempo arranca al primer cuadro con mundo
        float t = now(mc, 0);
        if (mc.level.dimension() != s.dimension) { WelveZo.LOG.info("cambio de dimension: se cierra la escena"); stop(); return; }
        if (s.pausada) {
            // The world tick is tracked during a pause, so the paused span is not later counted as
            // a gap without frames.
            s.ultimoTickMundo = mc.level.getGameTime();
            return;
        }
        vigilarHuecos(s, mc.level.getGameTime());
        // Every 10 ticks the area grows around the subject, with at most 6 new far tiles per call.
        if (++s.ticks % 10 == 0) expandir(mc, s, t, 6);
        long fin = System.nanoTime() + PRESUPUESTO_NS;
        // The peak is read before this tick's work.
        s.suciasMaximas = Math.max(s.suciasMaximas, s.seccionesSucias.size());
        // Secciones sucias, con tope de tiempo; la primera se atiende siempre.
        if (!s.seccionesSucias.isEmpty()) {
            boolean primera = true;
            // The set is concurrent and bloqueCambio may add to it during this loop, so the loop
            // works on a copy.
            for (Long clave : new ArrayList<>(s.seccionesSucias)) {
                // At least one dirty section is handled per tick even if the time budget is
                // already spent, so the queue always makes progress.
                if (!primera && System.nanoTime() >= fin) break;
                primera = false;
                // The key is removed before capturing, so a change reported during the capture
                // marks the section again for a later tick.
                s.seccionesSucias.remove(clave);
                SectionTrack st = s.bySection.get(SectionPos.of(clave));
                if (st == null) continue; // sección fuera de la toma
                if (st.pendiente) { capturarAlta(mc, s, st, t); continue; } // aún sin captura inicial
                long h = WorldCapture.sectionHash(mc.level, st.pos);
                // A zero hash is not written into the track, so the section keeps its old hash and
                // the sweep retries it later. An unchanged hash adds no version.
                if (h != 0 && h != st.hash) { st.hash = h; captureSection(mc, s, st, t); s.sectionRecaptures++; s.recapturasPorAviso++; }
            }
        }
        // Altas pendientes, con lo que quede del presupuesto.
        while (!s.altasPendientes.isEmpty() && System.nanoTime() < fin) {
            SectionTrack st = s.altasPendientes.poll();
            if (st.pendiente) capturarAlta(mc, s, st, t);
        }
        // Barrida circular: recaptura las secciones cuyo contenido cambió
        // respecto a su última versión.
        for (int i = 0; i < Math.min(SECTIONS_PER_TICK, s.sections.size()); i++) {
            SectionTrack st = s.sections.get(s.scanCursor);
            // The cursor is reduced modulo the current size on every step, so it stays in range as
            // expandir appends sections. For example, size 100 and cursor 99 give 0.
            s.scanCursor = (s.scanCursor + 1) % s.sections.size();
            // Sections still waiting for their first capture are handled by the pending queue, not
            // by the sweep.
            if (st.pendiente) continue; // la captura la alta
            if (WorldCapture.chunkReal(mc.level, st.pos.x(), st.pos.z()) == null) { s.seccionesDescargadas++; continue; }
            long h = WorldCapture.sectionHash(mc.level, st.pos);
            // A zero hash is treated like an unloaded chunk: the section keeps its last version.
            if (h == 0) { s.seccionesDescargadas++; continue; }
            if (h != st.hash) { st.hash = h; captureSection(mc, s, st, t); s.sectionRecaptures++; }
        }
        // Toma acotada por tiempo de escena.
        if (t >= s.maxSeconds)
            stop();
    }

    // ---- Vigilancia de huecos --------------------------------------------
    // Que el reloj del mundo avance sin cuadros significa que el juego no
    // dibujó el mundo (ventana minimizada u oculta, por ejemplo).

    /** Cuenta los ticks del mundo sin muestra nueva; al llegar una, cierra el hueco. */
    private static void vigilarHuecos(Session s, long tickMundo) {
        int n = s.sampleTimes.size();
        if (n != s.muestrasVistas) {
            cerrarHueco(s);
            s.muestrasVistas = n;
        } else if (tickMundo != s.ultimoTickMundo && s.ultimoTickMundo != Long.MIN_VALUE) {
            s.ticksSinMuestra++;
        }
        s.ultimoTickMundo = tickMundo;
    }

    /** Cierra el hueco en curso (si lo había): si llegó al umbral, lo registra y lo cuenta. */
    private static void cerrarHueco(Session s) {
        // Umbral: 40 ticks como mínimo, o tres intervalos de muestreo si los fps son bajos.
        int umbral = Math.max(40, (int) Math.ceil(60f / Math.max(0.1f, s.fps)));
        // The threshold is the larger of 40 ticks and 60/fps ticks. For example, 30 fps gives 40,
        // 1 fps gives 60 and 0.5 fps gives 120.
        if (s.ticksSinMuestra >= umbral) {
            s.huecosSinCuadros++;
            s.ticksEnHuecos += s.ticksSinMuestra;
            WelveZo.LOG.warn(
                "{} ticks del mundo ({} s) sin fotogramas en la toma: el juego no dibujo el mundo (ventana oculta o minimizada? Dynamic FPS deja de dibujarlo). La escena salta en ese tramo",
                s.ticksSinMuestra, String.format("%.1f", s.ticksSinMuestra / 20f));
        }
        s.ticksSinMuestra = 0;
    }

    /**
     * Muestra de cielo: colores de cielo, niebla y nubes, lluvia, tormenta y
     * tick de render con su fracción.
     */
    private static float[] muestraCielo(Minecraft mc, float partial) {
        Vec3 pos = mc.gameRenderer.getMainCamera().getPosition();
        Vec3 cielo = mc.level.getSkyColor(pos, partial);
        float[] niebla = RenderSystem.getShaderFogColor();
        Vec3 nubes = mc.level.getCloudColor(partial);
        // The layout is 12 floats: sky RGB, fog RGB, cloud RGB, rain, thunder, and render ticks
        // plus the partial tick.
        return new float[]{
            (float) cielo.x, (float) cielo.y, (float) cielo.z,
            niebla[0], niebla[1], niebla[2],
            (float) nubes.x, (float) nubes.y, (float) nubes.z,
            mc.level.getRainLevel(partial), mc.level.getThunderLevel(partial),
            mc.levelRenderer.getTicks() + partial};
    }

    /**
     * Colores de cielo y niebla del bioma en la cámara, altura de las nubes,
     * distancia de render y altura del horizonte. No sigue el clima.
     */
    private static float[] cieloFijo(Minecraft mc) {
        Vec3 pos = mc.gameRenderer.getMainCamera().getPosition();
        net.minecraft.world.level.biome.Biome bioma = mc.level.getBiome(net.minecraft.core.BlockPos.containing(pos)).value();
        int sky = bioma.getSkyColor(), fog = bioma.getFogColor();
        // Each colour is unpacked as 0xRRGGBB into 0 to 1. For example, 0x336699 gives 0.2, 0.4,
        // 0.6.
        return new float[]{
            (sky >> 16 & 0xFF) / 255f, (sky >> 8 & 0xFF) / 255f, (sky & 0xFF) / 255f,
            (fog >> 16 & 0xFF) / 255f, (fog >> 8 & 0xFF) / 255f, (fog & 0xFF) / 255f,
            mc.level.effects().getCloudHeight(),
            mc.gameRenderer.getRenderDistance(),
            (float) mc.level.getLevelData().getHorizonHeight(mc.level)};
    }

    /** Cuántas veces como máximo se une malla nueva al modelo base de una entidad. */
    private static final int UNIONES_POR_MALLA = Integer.getInteger("welvezo.unionesPorMalla", 24);

    /** Si la pose dibuja alguna pieza que el modelo base no trae con cubos. */
    private static boolean mallaNueva(EntityTrack tr, Pose pose) {
        if (tr.base == null || pose == null) return false;
        // The key sets are built once per base and reset when the base is joined.
        if (tr.llavesBase == null) {
            // Dos sets del mismo recorrido: todas las piezas, y las que traen cubos.
            tr.llavesBase = new HashSet<>();
            tr.llavesConCubos = new HashSet<>();
            for (MobModel.Piece p : tr.base.pieces) {
                ArrayDeque<Bone> pila = new ArrayDeque<>(p.roots);
                while (!pila.isEmpty()) {
                    // El orden da igual: es un chequeo de conjuntos.
                    Bone b = pila.pop();
                    tr.llavesBase.add(b.path);
                    if (!b.cubes.isEmpty()) tr.llavesConCubos.add(b.path);
                    pila.addAll(b.children);
                }
            }
        }
        // Only pieces with cubes count as present, so a piece known but without cubes still
        // triggers a new mesh.
        for (String llave : pose.dibujan) if (!tr.llavesConCubos.contains(llave)) return true;
        return false;
    }

    /** Avisos de huesos degenerados dados por tipo de entidad. */
    private static final java.util.Map<String, Integer> DIAG_DEG = new java.util.HashMap<>();
    /** Tope de grietas activas a la vez. */
    private static final int MAX_GRIETAS_ACTIVAS = 256;

    /**
     * Diagnóstico: registra los huesos con transformación no finita o escala
     * casi nula que tienen descendientes que dibujan. Hasta 12 avisos por tipo.
     */
    private static void diagDegenerados(String tipo, float t, Pose p) {
        // A type with 12 reports is skipped entirely; the count is shared across sessions.
        if (p.padres == null || DIAG_DEG.getOrDefault(tipo, 0) >= 12) return;
        int porHueso = 9;
        for (int i = 0; i < p.llaves.length; i++) {
            boolean finito = true; float minEsc = Float.MAX_VALUE;
            // Each bone has 9 floats in trs, starting at i * 9.
            for (int k = 0; k < porHueso; k++) finito &= Float.isFinite(p.trs[i * porHueso + k]);
            // Indices 6 to 8 are read as scale. Any of them under 1e-3 in magnitude marks the
            // bone.
            for (int k = 6; k < porHueso; k++) minEsc = Math.min(minEsc, Math.abs(p.trs[i * porHueso + k]));
            if (finito && minEsc > 1e-3f) continue;
            // Descendientes que dibujan (los padres aparecen antes que sus hijos).
            Set<String> sub = new HashSet<>(); sub.add(p.llaves[i]);
            int dibujan = 0; String ejemplo = null;
            // A single forward pass finds all descendants only because parents come before their
            // children in llaves.
            for (int j = 0; j < p.llaves.length; j++) {
                if (p.padres[j] != null && sub.contains(p.padres[j])) {
                    sub.add(p.llaves[j]);
                    if (p.dibujan.contains(p.llaves[j])) {
                        dibujan++;
                        if (ejemplo == null) {
                            StringBuilder sb = new StringBuilder(p.llaves[j]).append(" trs=");
                            for (int k = 0; k < porHueso; k++) sb.append(String.format("%.4g,", p.trs[j * porHueso + k]));
                            ejemplo = sb.toString();
                        }
                    }
                }
            }
            if (dibujan == 0) continue;
            StringBuilder sb = new StringBuilder();
            for (int k = 0; k < porHueso; k++) sb.append(String.format("%.4g,", p.trs[i * porHueso + k]));
            DIAG_DEG.merge(tipo, 1, Integer::sum);
            WelveZo.LOG.info("[degenerado] {} t={} {} trs={} hijos que dibujan {} ej {}",
                tipo, String.format("%.3f", t), p.llaves[i], sb, dibujan, ejemplo);
        }
    }

    /** Anota las grietas de rotura de bloques de las secciones grabadas en la muestra {@code idx}. */
    private static void muestraGrietas(Session s, Minecraft mc, int idx) {
        Long2ObjectMap<SortedSet<BlockDestructionProgress>> mapa;
        try {
            mapa = ((AccesoLevelRenderer) mc.levelRenderer).welvezo$destructionProgress();
        } catch (ClassCastException e) {
            // A level renderer without the accessor records no cracks.
            return;
        }
        // Etapa = la mayor de las roturas sobre el bloque.
        Set<BlockPos> vistas = new HashSet<>();
        for (var e : mapa.long2ObjectEntrySet()) {
            SortedSet<BlockDestructionProgress> set = e.getValue();
            if (set == null || set.isEmpty()) continue;
            // last() of the sorted set is taken as the stage of the block.
            int etapa = set.last().getProgress();
            BlockPos pos = BlockPos.of(e.getLongKey());
            // Stages outside 0 to 9 and blocks outside the recorded sections are ignored.
            if (etapa < 0 || etapa > 9 || !s.bySection.containsKey(SectionPos.of(pos))) continue;
            Grieta g = s.grietasActivas.get(pos);
            if (g == null) {
                // Once 256 cracks are active, new ones are ignored until some end; existing ones
                // keep getting stages.
                if (s.grietasActivas.size() >= MAX_GRIETAS_ACTIVAS) continue;
                List<float[]> malla = WorldCapture.grieta(mc.level, pos, s.min);
                // A block with no crack mesh starts no track and is retried on the next sample.
                if (malla == null || malla.isEmpty()) continue;
                g = new Grieta(pos, idx, malla);
                s.grietasActivas.put(pos, g);
                s.grietas.add(g);
            }
            vistas.add(pos);
            g.etapas.add(etapa);
        }
        // Las que ya no figuran terminan en este cuadro.
        s.grietasActivas.values().removeIf(g -> {
            if (vistas.contains(g.pos)) return false;
            // fin is the first sample without the crack, so etapas holds fin - inicio stages.
            g.fin = idx;
            return true;
        });
    }

    @SubscribeEvent
    public static void onRender(RenderLevelStageEvent event) {
        Session s = current;
        // New-frame notifications go to SensorDibujo whenever it is active, with or without a
        // session.
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_SKY && dev.welvezo.capture.SensorDibujo.activo())
            dev.welvezo.capture.SensorDibujo.nuevoCuadro();
        if (s == null) return;
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        // The scene time base starts at the first rendered frame with a level; onTick does nothing
        // with the session until this is set.
        if (s.startTicks < 0) { s.startTicks = mc.level.getGameTime() + partial; s.nextSample = 0; }
        float t = now(mc, partial);
        // While paused the clock is still read above, so the paused span is not counted later, but
        // no sample is stored.
        if (s.pausada) return;
        if (t < s.nextSample) return;
        // The scene clock only grows, so an equal time means no time passed since the last sample;
        // a second sample at the same t is skipped.
        if (!s.sampleTimes.isEmpty() && t <= s.sampleTimes.get(s.sampleTimes.size() - 1)) return; // el reloj no avanzó
        // nextSample advances by one interval per sample instead of jumping to t. After a long
        // frame it stays behind t, and each following frame takes a sample until it catches up.
        s.nextSample += 1.0 / s.fps;
        int idx = s.sampleTimes.size();
        if (dev.welvezo.client.MobBancoTest.activo() && idx == 150) dev.welvezo.capture.SensorTandas.armar();
        s.sampleTimes.add(t);
        s.worldTicks.add(mc.level.getDayTime());
        s.cielo.add(muestraCielo(mc, partial));
        if (s.cieloFijo == null) s.cieloFijo = cieloFijo(mc);
        // Cámara por muestra: posición en coordenadas de escena, yaw, pitch, fov y roll.
        Camera cam = mc.gameRenderer.getMainCamera();
        net.minecraft.world.phys.Vec3 cp = cam.getPosition();
        float fov = (float) mc.gameRenderer.getFov(cam, partial, true);
        // The position is made relative to s.min, the scene origin, so it matches the section and
        // entity coordinates.
        s.camera.add(new float[]{t, (float) (cp.x - s.min.getX()), (float) (cp.y - s.min.getY()), (float) (cp.z - s.min.getZ()),
            cam.getYRot(), cam.getXRot(), fov, ReplayBridge.roll(mc.getCameraEntity())});

        // Entidades de bloque de las secciones grabadas.
        for (long col : s.columnasGrabadas) {
            int cx = net.minecraft.world.level.ChunkPos.getX(col), cz = net.minecraft.world.level.ChunkPos.getZ(col);
            LevelChunk chunk = WorldCapture.chunkReal(mc.level, cx, cz);
            if (chunk == null) continue; // chunk descargado
            for (var be : chunk.getBlockEntities().values()) {
                BlockPos bp = be.getBlockPos();
                if (!s.bySection.containsKey(SectionPos.of(bp))) continue; // fuera de las secciones grabadas
                Buffers b = WorldCapture.blockEntity(be, partial, s.min);
                if (b != null) {
                    // Si la malla no cambió desde la muestra anterior, se reusa la misma.
                    BlockPos clave = bp.immutable();
                    // A key copied with immutable() stays valid even if the position object is
                    // reused.
                    Buffers ultima = s.ultimaMallaBloque.get(clave);
                    if (iguales(ultima, b)) { b = ultima; s.muestrasBloqueReusadas++; }
                    else { s.ultimaMallaBloque.put(clave, b); s.muestrasBloqueNuevas++; }
                    // Samples are stored by sample index, so a block entity only has entries for
                    // samples where it had a mesh.
                    s.blockEntities.computeIfAbsent(clave, k -> new java.util.LinkedHashMap<>())
                        .put(idx, b);
                }
            }
        }

        // Grietas de bloque: una por rotura activa, etapa por cuadro.
        muestraGrietas(s, mc, idx);

        double camX = cp.x, camY = cp.y, camZ = cp.z;
        double radio2 = (double) RADIO_ENTIDADES * RADIO_ENTIDADES;
        Map<UUID, String> motivo = new java.util.HashMap<>();
        List<Object[]> cand = new ArrayList<>();
        for (Entity e : mc.level.entitiesForRendering()) {
            // Jugadores reales (no las entidades de Replay Mod): siempre entran si pasan los filtros.
            boolean jugador = e instanceof Player && !e.getClass().getName().contains("replaymod");
            // Removed entities are skipped; only players leave a reason.
            if (e.isRemoved()) {
                if (jugador) motivo.put(e.getUUID(), "removida");
                continue;
            }
            if (s.filtroEntidades != null && !s.filtroEntidades.test(e)) {
                if (jugador) motivo.put(e.getUUID(), "filtro de la toma");
                continue;
            }
            // La cámara de Replay Mod no se graba.
            if (e.getClass().getName().contains("replaymod.replay.camera")) continue;
            // Una entidad recién creada no tiene posición previa válida para interpolar.
            boolean nueva = e.tickCount == 0;
            // A freshly created entity (tickCount 0) uses its current position, since its old
            // position is not valid for interpolation.
            double x = nueva ? e.getX() : net.minecraft.util.Mth.lerp(partial, e.xOld, e.getX());
            double y = nueva ? e.getY() : net.minecraft.util.Mth.lerp(partial, e.yOld, e.getY());
            double z = nueva ? e.getZ() : net.minecraft.util.Mth.lerp(partial, e.zOld, e.getZ());
            // Non-players must stand inside a recorded section. Players skip this so they are
            // recorded even outside the sections.
            if (!jugador && !s.bySection.containsKey(SectionPos.of(BlockPos.containing(x, y, z)))) continue;
            if (!dev.welvezo.mapa.Seleccion.entra((int) Math.floor(x), (int) Math.floor(z))) {
                if (jugador) motivo.put(e.getUUID(), "fuera de la zona del mapa");
                continue;
            }
            double dx = x - camX, dy = y - camY, dz = z - camZ;
            double d2 = dx * dx + dy * dy + dz * dz;
            if (d2 > radio2) {
                if (jugador) motivo.put(e.getUUID(), "a " + (int) Math.sqrt(d2) + " bloques de la camara (radio " + RADIO_ENTIDADES + ")");
                continue;
            }
            // Players get key -1 so the distance sort puts them ahead of every other entity.
            cand.add(new Object[]{e, x, y, z, jugador ? -1.0 : d2}); // jugadores primero (clave < 0)
        }

        // Tope por cuadro: entran las más cercanas; los jugadores (clave -1) van primero.
        cand.sort(java.util.Comparator.comparingDouble(c -> (double) c[4]));
        // This runs before the trim below, so players that fall past the cap get their reason
        // first.
        for (int i = MAX_ENTIDADES; i < cand.size(); i++) {
            Entity e = (Entity) cand.get(i)[0];
            if ((double) cand.get(i)[4] < 0) motivo.put(e.getUUID(), "tope de " + MAX_ENTIDADES + " entidades");
        }
        if (cand.size() > MAX_ENTIDADES) cand.subList(MAX_ENTIDADES, cand.size()).clear();
        // Players that made it past the cap overwrite any earlier reason with this one.
        for (Object[] c : cand) if ((double) c[4] < 0) motivo.put(((Entity) c[0]).getUUID(), "grabado");
        informeJugadores(mc, s, t, motivo);
        for (Object[] cd : cand) {
            Entity e = (Entity) cd[0];
            double x = (double) cd[1], y = (double) cd[2], z = (double) cd[3];
            dev.welvezo.compat.ModsCompat.tickCompleto(e);
            if (e == mc.player && idx == 60) dev.welvezo.export.ExportService.pedirDiagnostico();
            // Si cambió el equipamiento (confirmado en 3 cuadros seguidos), se
            // cierra el track y se abre uno nuevo, que se exporta como otro mob.
            long equipo = claveEquipo(e);
            EntityTrack tr = s.entities.get(e.getUUID());
            boolean cambio = false;
            // The check needs a base model. A track with no base never starts a change count, so
            // its first frames cannot close it.
            if (tr != null && tr.base != null && tr.equipo != equipo) {
                // The count grows only while the same new key repeats. A different key restarts it
                // at 1.
                if (tr.equipoPendiente == equipo) tr.cuadrosPendiente++;
                else { tr.equipoPendiente = equipo; tr.cuadrosPendiente = 1; }
                // The third consecutive frame with the same new key closes the track, so a one- or
                // two-frame flicker does not split it.
                cambio = tr.cuadrosPendiente >= 3;
            } else if (tr != null) tr.cuadrosPendiente = 0;
            if (cambio) {
                s.entidadesCerradas.add(tr);
                s.entities.remove(e.getUUID());
                tr = null;
            }
            // A new track starts with the current equipment key, so the change check compares
            // against this version.
            if (tr == null) { tr = new EntityTrack(e); tr.equipo = equipo; s.entities.put(e.getUUID(), tr); }
            try {
                boolean ref = dev.welvezo.client.MobBancoTest.activo() && idx % 3 == 0;
                ExportService.Cuadro c = ExportService.capturarCuadro(e, partial, tr.base == null, ref);
                // The base model is only asked for while the track has none, so a non-null base is
                // kept as is.
                if (c.base() != null) tr.base = c.base();
                if (dev.welvezo.client.MobBancoTest.activo()) diagDegenerados(e.getType().toString(), t, c.pose());
                tr.poses.agregar(c.pose());
                tr.times.add(t);
                anotarOverlay(tr, t, c.pose().overlay);
                if (c.referencia() != null) dev.welvezo.client.MobBancoTest.anotar(e, t, c.referencia(), c.referenciaPases(), c.referenciaUv());
                // Diagnóstico: vuelca parte de la pose de los mobs cuyo tipo contiene la propiedad.
                if (System.getProperty("welvezo.mobtest.volcar") != null
                        && e.getType().toString().contains(System.getProperty("welvezo.mobtest.volcar"))) {
                    Pose po = c.pose();
                    StringBuilder sb = new StringBuilder();
                    int conNumeral = 0;
                    for (int i = 0; i < po.llaves.length; i++) {
                        if (po.llaves[i].contains("#")) conNumeral++;
                        if (i < 2) { // las dos primeras llaves: escala y un valor de rotación
                            sb.append(po.llaves[i]).append(" s=");
                            for (int k = 6; k < 9; k++) sb.append(String.format("%.3f,", po.trs[i * 9 + k]));
                            sb.append(" r=").append(po.trs[i * 9 + 3]).append(' ');
                        }
                    }
                    WelveZo.LOG.info("[volcar] t={} llaves={} con#={} dibujan={} {}", String.format("%.3f", t), po.llaves.length, conNumeral, po.dibujan.size(), sb);
                }
                // A NaN model rotation does not update the maximum.
                if (!Float.isNaN(c.rotModelo())) tr.rotModeloMax = Math.max(tr.rotModeloMax, c.rotModelo());
                tr.rotPoseMax = Math.max(tr.rotPoseMax, c.rotPose());
                float body = e instanceof LivingEntity le
                    ? Mth.rotLerp(partial, le.yBodyRotO, le.yBodyRot) : Mth.rotLerp(partial, e.yRotO, e.getYRot());
                tr.root.add(new float[]{(float) (x - s.min.getX()), (float) (y - s.min.getY()), (float) (z - s.min.getZ()), body});
                if (e instanceof LivingEntity viva) {
                    float swing = viva.walkAnimation.position(partial);
                    // swingMin keeps the first value and swingMax the latest one.
                    if (Float.isNaN(tr.swingMin)) tr.swingMin = swing;
                    tr.swingMax = swing;
                    tr.amountMax = Math.max(tr.amountMax, viva.walkAnimation.speed(partial));
                }
                if (e.isPassenger()) tr.cuadrosMontado++;
                // Si la pose dibuja piezas que el base no trae con cubos, se
                // captura de nuevo con malla y se une al base, hasta un tope.
                if (!CaptureExtractor.llavesViejas() && tr.uniones < UNIONES_POR_MALLA && mallaNueva(tr, c.pose())) {
                    List<String> faltan = new ArrayList<>();
                    if (dev.welvezo.client.MobBancoTest.activo()) for (String l : c.pose().llaves)
                        if (c.pose().dibujan.contains(l) && !tr.llavesConCubos.contains(l) && faltan.size() < 3) faltan.add(l);
                    // A second capture with a full base is taken only to get the missing pieces'
                    // mesh.
                    var conMalla = ExportService.capturarCuadro(e, partial, true, false).base();
                    if (conMalla != null) {
                        tr.base = tr.base.unidaCon(conMalla, tr.llavesBase, tr.llavesConCubos);
                        // Clearing the key sets makes mallaNueva rebuild them from the joined base
                        // on its next call.
                        tr.llavesBase = null; // se recalculan sobre el base unido
                        // The count is compared with == after the increment, so the cap is logged
                        // exactly once.
                        if (++tr.uniones == UNIONES_POR_MALLA)
                            WelveZo.LOG.warn("{}: {} veces con piezas nuevas; no se suman mas (el mod rearma su modelo?)",
                                e.getType(), UNIONES_POR_MALLA);
                        if (dev.welvezo.client.MobBancoTest.activo())
                            WelveZo.LOG.info("[mobtest] piezas nuevas {} t={} {}; quedan sin malla: {}",
                                e.getType(), t, faltan, mallaNueva(tr, c.pose()));
                    }
                }
                // cuadros() - 1 is the index of the pose just added for this frame.
                dev.welvezo.capture.Rigidez.verificar(e.getType().toString(), tr.base, c.caras(), tr.poses.cuadros() - 1, tr.formas, tr.rigidez);
            } catch (RuntimeException ex) {
                WelveZo.LOG.debug("captura fallida de {}", e, ex);
            }
        }
    }
}
