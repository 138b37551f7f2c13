package dev.welvezo.client;

import dev.welvezo.WelveZo;

import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.EntityType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;

/** Runner AUTOMATICO del banco de fidelidad (-Dwelvezo.mobtest=true). Crea un
 *  mundo de superflat limpio, spawnea la MUESTRA de mobs y graba la escena con
 *  malla REFERENCIA por cuadro, escribiendo {@code mobtest.json} con las medidas
 *  de la corrida. Despues cierra el juego.
 *
 *  Dos fases segun -Dwelvezo.relevar: spawnear+grabar (mobtest.json, medidas) o
 *  capturar SUELTOS y sin spawnear nada (relevamiento.json).
 *
 *  La muestra: una lista fija + el registro de los mods, salteando los que no
 *  se pueden traer (jefes, el jugador, el soporte).
 *  {@code welvezo.mobtest.mobs=id1,id2} la sustituye. */
@EventBusSubscriber(modid = "welvezo2", value = Dist.CLIENT)
public final class MobBancoTest {

    private static final boolean ENABLED = Boolean.getBoolean("welvezo.mobtest");
    /** Fase de relevamiento: capturar SUELTO cada tipo del registro y nada mas.
     *  No spawnea ni graba escena; escribe {@code relevamiento.json}. */
    private static final boolean RELEVAR = Boolean.getBoolean("welvezo.relevar");
    /** Tope de mobs por escena (no aplica si se da welvezo.mobtest.mobs). */
    private static final int MAX = Integer.getInteger("welvezo.mobtest.max", 64);
    /** Largo de la grabacion, en segundos. */
    private static final float SEGUNDOS = Float.parseFloat(System.getProperty("welvezo.mobtest.segundos", "12"));

    /** Mobs que SIEMPRE van primero en la muestra. */
    private static final String[] SIEMPRE = {
            "block_factorys_bosses:infernal_dragon", "block_factorys_bosses:underworld_knight",
            "minecraft:creeper", "crittersandcompanions:ladybug", "crittersandcompanions:otter",
            "crittersandcompanions:dragonfly", "naturalist:deer", "minecraft:cow", "minecraft:zombie",
            "minecraft:skeleton", "minecraft:frog", "minecraft:camel", "minecraft:allay" };
    private static final java.util.Set<String> NUNCA = java.util.Set.of(
            "minecraft:ender_dragon", "minecraft:wither", "minecraft:player", "minecraft:armor_stand",
            "minecraft:giant");

    private enum Etapa { TITULO, CREANDO, EN_MUNDO, SPAWNEADO, GRABANDO, LISTO }

    private static Etapa etapa = Etapa.TITULO;
    private static int ticks;
    private static final java.util.Map<UUID, String> spawneados = new java.util.LinkedHashMap<>();
    private static final java.util.List<String> descartados = new java.util.ArrayList<>();
    private static final java.util.Map<UUID, java.io.ByteArrayOutputStream> refs = new java.util.LinkedHashMap<>();
    private static final java.util.Map<UUID, Integer> cuadros = new java.util.LinkedHashMap<>();
    /** Indices de pase de cada cuadro, por mob. */
    private static final java.util.Map<UUID, java.io.ByteArrayOutputStream> refsPase = new java.util.LinkedHashMap<>();
    /** La tabla de pases que indexa los bytes de refsPase. */
    private static final java.util.Map<UUID, java.util.List<String>> pasesDe = new java.util.LinkedHashMap<>();
    private static boolean grabando;

    private MobBancoTest() {}

    /** Si el banco esta grabando. */
    public static boolean activo() { return ENABLED && grabando; }

    /** UV de cada cuadro, por mob. */
    private static final java.util.Map<UUID, java.io.ByteArrayOutputStream> refsUv = new java.util.LinkedHashMap<>();

    /** Anota el cuadro con sus pases y ademas sus UV. */
    public static void anotar(net.minecraft.world.entity.Entity entidad, float parcial,
            float[] vertices, java.util.List<net.minecraft.client.renderer.RenderType> tipos, float[] uvs) {
        // This goes through the pass overload, which in turn calls the vertex overload. One call
        // therefore writes the .bin, .pase and .uv records for a frame in that order, and counts
        // the frame once.
        anotar(entidad, parcial, vertices, tipos);
        if (!activo() || uvs == null) return;
        try {
            var out = new java.io.DataOutputStream(refsUv.computeIfAbsent(
                    entidad.getUUID(), k -> new java.io.ByteArrayOutputStream()));
            // Each UV record is a pair count followed by every float in the array. It is appended
            // right after the vertex and pass records for the same frame, so the three files
            // advance one record per frame together.
            out.writeInt(uvs.length / 2);
            for (float v : uvs) out.writeFloat(v);
        } catch (java.io.IOException ex) {
            WelveZo.LOG.warn("[mobtest] no se pudo anotar la UV", ex);
        }
    }

    /** Anota el cuadro y ademas el pase de cada elemento. */
    public static void anotar(net.minecraft.world.entity.Entity entidad, float parcial,
            float[] vertices, java.util.List<net.minecraft.client.renderer.RenderType> tipos) {
        anotar(entidad, parcial, vertices);
        if (!activo() || tipos == null) return;
        try {
            // The name table lives per mob across all frames, so an index means the same pass in
            // every frame of that mob.
            var nombres = pasesDe.computeIfAbsent(entidad.getUUID(), k -> new java.util.ArrayList<>());
            // Cada RenderType se resuelve una sola vez por llamada.
            var idx = new java.util.IdentityHashMap<net.minecraft.client.renderer.RenderType, Integer>();
            var out = new java.io.DataOutputStream(refsPase.computeIfAbsent(
                    entidad.getUUID(), k -> new java.io.ByteArrayOutputStream()));
            out.writeInt(tipos.size());
            for (var t : tipos) {
                int i = idx.computeIfAbsent(t, k -> {
                    String n = dev.welvezo.capture.CaptureExtractor.describirPase(k);
                    int j = nombres.indexOf(n);
                    if (j < 0) { nombres.add(n); j = nombres.size() - 1; }
                    return j;
                });
                // Only the low 8 bits of the index are written. The per-mob pass table reads back
                // unambiguously only while it holds at most 256 names.
                out.writeByte(i);
            }
        } catch (java.io.IOException ex) {
            WelveZo.LOG.warn("[mobtest] no se pudo anotar el pase", ex);
        }
    }

    /** Guarda la posicion de los vertices de un cuadro, con su tiempo, por mob. */
    public static void anotar(net.minecraft.world.entity.Entity entidad, float parcial, float[] vertices) {
        // Nothing is recorded unless the property is on and grabando is set, either during the
        // scene or during the survey.
        if (!activo()) return;
        try {
            var out = new java.io.DataOutputStream(refs.computeIfAbsent(
                    entidad.getUUID(), k -> new java.io.ByteArrayOutputStream()));
            out.writeFloat(parcial);
            // Record layout is: partial tick, vertex count (array length divided by 3, so xyz
            // triples), then every float.
            out.writeInt(vertices.length / 3);
            for (float v : vertices) out.writeFloat(v);
            cuadros.merge(entidad.getUUID(), 1, Integer::sum);
        } catch (java.io.IOException ex) {
            WelveZo.LOG.warn("[mobtest] no se pudo anotar la referencia", ex);
        }
    }

    @SubscribeEvent
    public static void onTick(net.neoforged.neoforge.client.event.ClientTickEvent.Post event) {
        if (!ENABLED || etapa == Etapa.LISTO) return;
        var mc = Minecraft.getInstance();
        switch (etapa) {
            case TITULO -> {
                // The stage moves to CREANDO before the call so the next tick cannot start a
                // second world.
                if (mc.screen instanceof TitleScreen) {
                    etapa = Etapa.CREANDO;
                    crearMundo(mc);
                }
            }
            case CREANDO -> {
                if (mc.level != null && mc.player != null) { // ya cargo el mundo
                    etapa = Etapa.EN_MUNDO;
                    ticks = 0;
                }
            }
            case EN_MUNDO -> {
                // Un par de segundos para que carguen los chunks antes de spawnear.
                if (++ticks >= 60) {
                    // LISTO is set first because relevar stops the game and no later tick must
                    // act.
                    if (RELEVAR) { etapa = Etapa.LISTO; relevar(mc); return; }
                    etapa = Etapa.SPAWNEADO;
                    ticks = 0;
                    spawnear(mc);
                }
            }
            case SPAWNEADO -> {
                // Tiempo para que se acomoden (caigan al suelo, arranque de animacion),
                // despues grabar EXACTAMENTE los spawneados.
                if (++ticks >= 80) {
                    etapa = Etapa.GRABANDO;
                    grabando = true;
                    dev.welvezo.capture.SensorDibujo.activar(true);
                    dev.welvezo.capture.SensorRed.activar(true);
                    java.util.Set<UUID> ids;
                    // spawneados is filled on the server thread inside server.execute. The
                    // snapshot fixes the recorded set, so the filter below matches exactly the
                    // mobs spawned by now.
                    synchronized (spawneados) {
                        ids = java.util.Set.copyOf(spawneados.keySet());
                    }
                    WelveZo.LOG.info("[mobtest] grabando {} mobs {} s", ids.size(), SEGUNDOS);
                    // terminar runs when the recording ends; only entities whose UUID is in the
                    // snapshot are recorded.
                    dev.welvezo.world.WorldRecorder.start(64, 30f, SEGUNDOS, MobBancoTest::terminar,
                            e -> ids.contains(e.getUUID()));
                }
            }
            case GRABANDO -> { /* lo maneja WorldRecorder */ }
            default -> { }
        }
    }

    private static void crearMundo(Minecraft mc) {
        // The millisecond timestamp gives every run its own fresh save folder.
        var nombre = "welvezo2-mobtest-" + System.currentTimeMillis();
        var reglas = new net.minecraft.world.level.GameRules();
        // No natural spawns, so the scene holds only the sample. Frozen daylight and weather keep
        // lighting steady. No mob griefing, so explosions leave the floor intact.
        reglas.getRule(net.minecraft.world.level.GameRules.RULE_DOMOBSPAWNING).set(false, null);
        reglas.getRule(net.minecraft.world.level.GameRules.RULE_DAYLIGHT).set(false, null);
        reglas.getRule(net.minecraft.world.level.GameRules.RULE_WEATHER_CYCLE).set(false, null);
        reglas.getRule(net.minecraft.world.level.GameRules.RULE_MOBGRIEFING).set(false, null);
        var settings = new net.minecraft.world.level.LevelSettings(
                nombre, net.minecraft.world.level.GameType.SURVIVAL, false, net.minecraft.world.Difficulty.EASY,
                true, reglas, net.minecraft.world.level.WorldDataConfiguration.DEFAULT, com.mojang.serialization.Lifecycle.stable());
        // A fixed seed and the flat preset make every run start on the same terrain.
        mc.createWorldOpenFlows().createFreshLevel(nombre, settings,
                new net.minecraft.world.level.levelgen.WorldOptions(1234L, false, false),
                reg -> reg.registryOrThrow(net.minecraft.core.registries.Registries.WORLD_PRESET)
                        .getHolderOrThrow(net.minecraft.world.level.levelgen.presets.WorldPresets.FLAT).value()
                        .createWorldDimensions(),
                new TitleScreen());
    }

    /** Los mobs a spawnear: la muestra fija + el resto del registro (sin vainilla)
     *  entreverado por MOD (round-robin), asi entran varios mods distintos. */
    private static java.util.List<EntityType<?>> elegir() {
        var out = new java.util.ArrayList<EntityType<?>>();
        var lista = System.getProperty("welvezo.mobtest.mobs");
        // An explicit list replaces SIEMPRE and the registry. Unknown ids are dropped silently,
        // MAX does not apply, but NUNCA still does.
        if (lista != null && !lista.isBlank()) {
            for (var id : lista.split(",")) {
                EntityType.byString(id.trim()).ifPresent(out::add);
            }
            return out;
        }
        // Ids whose mod is not loaded resolve to empty and are skipped.
        for (var id : SIEMPRE) EntityType.byString(id).ifPresent(out::add);
        // El resto del registro, sin vainilla, repartido por mod (round-robin por namespace).
        var porMod = new java.util.TreeMap<String, java.util.List<EntityType<?>>>();
        for (var t : BuiltInRegistries.ENTITY_TYPE) {
            var id = BuiltInRegistries.ENTITY_TYPE.getKey(t);
            // Vanilla types enter only through SIEMPRE, and types already taken from SIEMPRE are
            // not repeated.
            if (id == null || id.getNamespace().equals("minecraft") || out.contains(t)) continue;
            porMod.computeIfAbsent(id.getNamespace(), k -> new java.util.ArrayList<>()).add(t);
        }
        // One type per mod per round. For mod a with 3 types and b with 1, the order is a0, b0,
        // a1, a2.
        int ronda = 0;
        while (true) {
            boolean alguno = false;
            for (var tipos : porMod.values()) {
                if (ronda < tipos.size()) { out.add(tipos.get(ronda)); alguno = true; }
            }
            if (!alguno) break;
            ronda++;
        }
        return out;
    }

    private static void spawnear(Minecraft mc) {
        var server = mc.getSingleplayerServer();
        if (server == null) return;
        server.execute(() -> {
            // In single player the only connected player is at index 0.
            var player = server.getPlayerList().getPlayers().get(0);
            var level = player.serverLevel();
            // El jugador queda inmortal.
            player.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                    net.minecraft.world.effect.MobEffects.REGENERATION, -1, 99, false, false));
            player.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                    net.minecraft.world.effect.MobEffects.DAMAGE_RESISTANCE, -1, 99, false, false));

            var tipos = elegir();
            int columnas = 8;
            int i = 0;
            for (var tipo : tipos) {
                // MAX counts mobs actually added, not attempts. It is ignored when an explicit
                // list is given.
                if (spawneados.size() >= MAX && System.getProperty("welvezo.mobtest.mobs") == null) break;
                var id = String.valueOf(BuiltInRegistries.ENTITY_TYPE.getKey(tipo));
                if (NUNCA.contains(id)) continue;
                net.minecraft.world.entity.Entity e;
                try {
                    e = tipo.create(level);
                } catch (RuntimeException ex) {
                    descartados.add(id + ": no se pudo crear (" + ex + ")");
                    continue;
                }
                // create may return null or a non-living entity. Neither one enters the scene.
                if (!(e instanceof net.minecraft.world.entity.LivingEntity)) {
                    if (e != null) e.discard();
                    continue;
                }
                // Grilla de 8 columnas, 7 bloques entre mobs, delante del jugador.
                double x = player.getX() + ((i % columnas) - columnas / 2.0) * 7.0;
                double z = player.getZ() + 6.0 + (i / columnas) * 7;
                // A yaw of 47 degrees per slot varies the facing, so models are seen from
                // different sides.
                e.moveTo(x, player.getY(), z, (i * 47) % 360, 0f);
                if (e instanceof net.minecraft.world.entity.Mob m) {
                    m.setPersistenceRequired(); // que no desaparezca
                    // Se inicializa como un spawn por comando.
                    try {
                        // A failure here must not drop the mob; it is still added below.
                        net.neoforged.neoforge.event.EventHooks.finalizeMobSpawn(m, level,
                                level.getCurrentDifficultyAt(net.minecraft.core.BlockPos.containing(x, player.getY(), z)),
                                net.minecraft.world.entity.MobSpawnType.COMMAND, null);
                    } catch (RuntimeException ignorar) {
                        // si el finalize falla, el mob se agrega igual
                    }
                }
                try {
                    // Only mobs that really entered the world are mapped to their type. Everything
                    // else is listed with its reason.
                    if (level.addFreshEntity(e)) {
                        synchronized (spawneados) {
                            spawneados.put(e.getUUID(), id);
                        }
                        i++;
                    } else {
                        descartados.add(id + ": addFreshEntity devolvio false");
                    }
                } catch (RuntimeException ex) {
                    descartados.add(id + ": fallo al agregarlo (" + ex + ")");
                }
            }
            WelveZo.LOG.info("[mobtest] spawneados {} de {} tipos; descartados {}",
                    spawneados.size(), tipos.size(), descartados.size());
        });
    }

    /** Relevamiento: captura SUELTO un cuadro de cada tipo del registro (menos el
     *  jugador), sin agregarlo al mundo, escribe relevamiento.json y cierra el juego. */
    private static void relevar(Minecraft mc) {
        // Set so activo() is true during the survey. It is never cleared because the game stops at
        // the end.
        grabando = true;
        var errores = new java.util.TreeMap<String, Object>();
        int hechos = 0;
        for (var t : BuiltInRegistries.ENTITY_TYPE) {
            var id = BuiltInRegistries.ENTITY_TYPE.getKey(t);
            // Types with no registry key are skipped as well as the player.
            if (t == EntityType.PLAYER || id == null) continue;
            try {
                // The entity is created against the client level but never added to it.
                var e = t.create(mc.level);
                if (e == null) continue;
                e.moveTo(mc.player.getX() + 3, mc.player.getY(), mc.player.getZ() + 3, 0f, 0f);
                // Adelanta el tickCount dos tics.
                e.tickCount += 2;
                dev.welvezo.export.ExportService.capturarCuadro(e, 1f, false, false);
                hechos++;
            } catch (Throwable ex) {
                // Un tipo roto NO tumba el relevamiento entero: se cuenta y se
                // sigue con el resto.
                errores.put(id.toString(), ex.getClass().getSimpleName() + ": " + ex.getMessage());
            }
        }
        var resultado = new java.util.LinkedHashMap<String, Object>();
        resultado.put("tipos_capturados", hechos);
        resultado.put("errores", errores);
        resultado.put("medidas", MedidasBanco.resumen());
        try {
            var dir = mc.gameDirectory.toPath().resolve("welvezo-exports");
            var out = dir.resolve("relevamiento.json");
            java.nio.file.Files.createDirectories(out.getParent());
            java.nio.file.Files.writeString(out,
                    new com.google.gson.GsonBuilder().setPrettyPrinting().create().toJson(resultado),
                    java.nio.charset.StandardCharsets.UTF_8);
            WelveZo.LOG.info("[relevar] {} tipos capturados, {} con error: {}", hechos, errores.size(), out);
        } catch (java.io.IOException ex) {
            WelveZo.LOG.warn("[relevar] no se pudo escribir", ex);
        }
        mc.stop();
    }

    private static void terminar(Path escena) {
        // Cleared first so no frame is appended while the buffers are being written.
        grabando = false;
        var mc = Minecraft.getInstance();
        var o = new com.google.gson.JsonObject();
        o.addProperty("escena", escena == null ? null : escena.toString());
        o.addProperty("llaves_viejas", dev.welvezo.capture.CaptureExtractor.llavesViejas());
        // Los que NO entraron en la escena (no spawnearon / no se pudieron crear).
        var desc = new com.google.gson.JsonArray();
        descartados.forEach(desc::add);
        o.add("descartados", desc);
        // La captura de REFERENCIA: un .bin por mob (mas .pase y .uv si los hay)
        // + un indice.json con el tipo, la cantidad de cuadros y los pases.
        var indice = new com.google.gson.JsonObject();
        try {
            if (escena != null) {
                // Reference files go to a folder named after the scene plus "-referencia", next to
                // it.
                var dir = escena.resolveSibling(escena.getFileName() + "-referencia");
                java.nio.file.Files.createDirectories(dir);
                // Only mobs with at least one recorded frame get files. The .pase and .uv files
                // exist only if those overloads ran for that mob.
                for (var e : refs.entrySet()) {
                    java.nio.file.Files.write(dir.resolve(e.getKey() + ".bin"), e.getValue().toByteArray());
                    // Y la tabla de a que pase pertenece cada cuadro.
                    var ps = refsPase.get(e.getKey());
                    if (ps != null) {
                        java.nio.file.Files.write(dir.resolve(e.getKey() + ".pase"), ps.toByteArray());
                    }
                    var us = refsUv.get(e.getKey());
                    if (us != null) {
                        java.nio.file.Files.write(dir.resolve(e.getKey() + ".uv"), us.toByteArray());
                    }
                    var fila = new com.google.gson.JsonObject();
                    // Null when the UUID is not in spawneados.
                    fila.addProperty("tipo", spawneados.get(e.getKey()));
                    fila.addProperty("cuadros", cuadros.get(e.getKey()));
                    if (pasesDe.containsKey(e.getKey())) {
                        fila.add("pases", new com.google.gson.GsonBuilder().create().toJsonTree(
                                pasesDe.get(e.getKey())));
                    }
                    indice.add(e.getKey().toString(), fila);
                }
                java.nio.file.Files.writeString(dir.resolve("indice.json"),
                        new com.google.gson.GsonBuilder().setPrettyPrinting().create().toJson(indice),
                        java.nio.charset.StandardCharsets.UTF_8);
                o.addProperty("referencia", dir.toString());
            }
            // El mapeo uuid->tipo de los spawneados.
            var spawn = new com.google.gson.JsonObject();
            spawneados.forEach((u, tipo) -> spawn.addProperty(u.toString(), tipo));
            o.add("spawneados", spawn);
            o.add("medidas", new com.google.gson.GsonBuilder().create().toJsonTree(MedidasBanco.resumen()));
            o.add("red", new com.google.gson.GsonBuilder().create().toJsonTree(
                    dev.welvezo.capture.SensorRed.resumen()));
            o.addProperty("poses", dev.welvezo.capture.SensorDibujo.usos());
            o.add("tandas", new com.google.gson.GsonBuilder().create().toJsonTree(
                    dev.welvezo.capture.SensorTandas.resumen()));
            o.add("poses_por_tipo", new com.google.gson.GsonBuilder().create().toJsonTree(
                    dev.welvezo.capture.SensorDibujo.usosPorTipo()));
            o.add("no_rigidas_por_tipo", new com.google.gson.GsonBuilder().create().toJsonTree(
                    dev.welvezo.capture.Rigidez.cuentas()));
            var costo = dev.welvezo.capture.Rigidez.costo();
            o.addProperty("rigidez_llamadas", costo[1]);
            o.addProperty("rigidez_us_por_llamada",
                    costo[1] == 0 ? 0.0 : costo[0] / 1000.0 / costo[1]);
            o.add("padres_por_tipo", new com.google.gson.GsonBuilder().create().toJsonTree(
                    dev.welvezo.export.GlbExporter.cuentasPadres()));
            var out = mc.gameDirectory.toPath().resolve("welvezo-exports").resolve("mobtest.json");
            java.nio.file.Files.createDirectories(out.getParent());
            java.nio.file.Files.writeString(out, new com.google.gson.GsonBuilder()
                    .setPrettyPrinting().create().toJson(o), java.nio.charset.StandardCharsets.UTF_8);
        } catch (java.io.IOException ex) {
            WelveZo.LOG.error("[mobtest] no se pudo escribir la salida", ex);
        }
        WelveZo.LOG.info("[mobtest] LISTO: escena {}, {} mobs con referencia", escena, refs.size());
        refs.clear();
        // LISTO makes onTick ignore every later tick while the game shuts down.
        etapa = Etapa.LISTO;
        mc.stop();
    }
}
