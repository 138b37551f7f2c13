/*
 * Counts the packets that reach the client: `activar` wipes every tally and sets the flag,
 * `anotar` files one packet, and `resumen` builds a sorted snapshot. Bundles are opened
 * recursively, so each inner packet is counted as well as the bundle. Per-entity tallies are keyed
 * by the network entity id. Those ids become entity types only inside `resumen`, by looking them
 * up in the current level, so an entity no longer present is reported under "?".
 */
package dev.welvezo.capture;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.game.ClientboundBundlePacket;
import net.minecraft.network.protocol.game.ClientboundEntityEventPacket;
import net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;

/**
 * Censa los paquetes que llegan al cliente: cuántos de cada clase, qué
 * payloads de mods y, por entidad, qué datos sincronizados y eventos recibe.
 * Cuenta, no registra.
 */
public final class SensorRed {

    private SensorRed() {}

    /**
     * Marked volatile so that a write from one thread is seen by any thread calling `activo()`.
     */
    private static volatile boolean activo;

    /**
     * Keyed by packet class simple name. `computeIfAbsent` plus `AtomicInteger` lets increments
     * proceed without a lock.
     */
    private static final Map<String, AtomicInteger> PAQUETES = new ConcurrentHashMap<>();
    private static final Map<String, AtomicInteger> PAYLOADS = new ConcurrentHashMap<>();
    /** entity id -> [paquetes de datos, eventos] recogidos del cable. */
    private static final Map<Integer, int[]> POR_ENTIDAD = new ConcurrentHashMap<>();
    /**
     * Entity id mapped to every synched data id seen for it; the set collapses repeats.
     */
    private static final Map<Integer, Set<Integer>> DATOS = new ConcurrentHashMap<>();
    /**
     * Entity id mapped to the distinct event ids received for it.
     */
    private static final Map<Integer, Set<Integer>> EVENTOS = new ConcurrentHashMap<>();
    /**
     * Cached reflective field. It stays null until a lookup succeeds, so a failed lookup is tried
     * again on the next event.
     */
    private static Field campoEntidad;

    /**
     * Both enabling and disabling wipe every tally, so `resumen` has to be read before this is
     * called again.
     */
    public static void activar(boolean si) {
        PAQUETES.clear();
        PAYLOADS.clear();
        POR_ENTIDAD.clear();
        DATOS.clear();
        EVENTOS.clear();
        activo = si;
    }

    public static boolean activo() {
        return activo;
    }

    public static void anotar(Packet<?> p) {
        // The bundle counts once under "Bundle", and then each sub-packet is filed on its own. The
        // return stops the bundle from also counting under its class name.
        if (p instanceof ClientboundBundlePacket b) {
            contar(PAQUETES, "Bundle");
            for (Packet<?> sub : b.subPackets()) anotar(sub);
            return;
        }
        contar(PAQUETES, p.getClass().getSimpleName());
        if (p instanceof ClientboundCustomPayloadPacket c) {
            // The key is the payload type id as text.
            contar(PAYLOADS, String.valueOf(c.payload().type().id()));
        } else if (p instanceof ClientboundSetEntityDataPacket d) {
            // Slot 0 of the pair counts data packets.
            POR_ENTIDAD.computeIfAbsent(d.id(), k -> new int[2])[0]++;
            Set<Integer> ids = DATOS.computeIfAbsent(d.id(), k -> ConcurrentHashMap.newKeySet());
            // Only which data ids arrived is kept, not how often each one did.
            for (SynchedEntityData.DataValue<?> v : d.packedItems()) ids.add(v.id());
        } else if (p instanceof ClientboundEntityEventPacket ev) {
            int id = idDeEvento(ev);
            // An id of -1 means reflection failed, and the event is dropped.
            if (id >= 0) {
                // Slot 1 of the pair counts events.
                POR_ENTIDAD.computeIfAbsent(id, k -> new int[2])[1]++;
                EVENTOS.computeIfAbsent(id, k -> ConcurrentHashMap.newKeySet())
                        .add((int) ev.getEventId());
            }
        }
    }

    /** El id de entidad del evento, leído por reflexión; -1 si no se puede. */
    private static int idDeEvento(ClientboundEntityEventPacket ev) {
        try {
            if (campoEntidad == null) {
                campoEntidad = ClientboundEntityEventPacket.class
                        .getDeclaredField("entityId");
                campoEntidad.setAccessible(true);
            }
            // Reads the private int straight from the packet instance.
            return campoEntidad.getInt(ev);
        } catch (ReflectiveOperationException ex) {
            return -1;
        }
    }

    /**
     * The first call for a key creates the counter and leaves it at 1.
     */
    private static void contar(Map<String, AtomicInteger> m, String k) {
        m.computeIfAbsent(k, x -> new AtomicInteger()).incrementAndGet();
    }

    /** Resumen: paquetes, payloads y datos y eventos por tipo de entidad. */
    public static Map<String, Object> resumen() {
        // Insertion order fixes the output order: paquetes, payloads_de_mods, then por_tipo.
        Map<String, Object> out = new LinkedHashMap<>();
        Map<String, Integer> paq = new TreeMap<>();
        PAQUETES.forEach((k, v) -> paq.put(k, v.get()));
        out.put("paquetes", paq);
        Map<String, Integer> pl = new TreeMap<>();
        PAYLOADS.forEach((k, v) -> pl.put(k, v.get()));
        out.put("payloads_de_mods", pl);

        Map<String, Map<String, Object>> tipos = new TreeMap<>();
        Minecraft mc = Minecraft.getInstance();
        POR_ENTIDAD.forEach((id, c) -> {
            // With no level loaded, every entity falls under "?".
            Entity e = mc.level != null ? mc.level.getEntity(id) : null;
            String tipo = e != null ? String.valueOf(
                    BuiltInRegistries.ENTITY_TYPE.getKey(e.getType())) : "?";
            Map<String, Object> r = tipos.computeIfAbsent(tipo, k -> new LinkedHashMap<>());
            // Counts of entities with the same type are added together. Two entities with 3 and 5
            // data packets give 8; their ids are joined.
            r.merge("paquetes_datos", c[0], (a, b) -> (int) a + (int) b);
            r.merge("eventos", c[1], (a, b) -> (int) a + (int) b);
            ((Set<Integer>) r.computeIfAbsent("ids_de_dato", k -> new TreeSet<Integer>())).addAll(DATOS.getOrDefault(id, Set.of()));
            ((Set<Integer>) r.computeIfAbsent("ids_de_evento", k -> new TreeSet<Integer>())).addAll(EVENTOS.getOrDefault(id, Set.of()));
        });
        // Sets become strings only after all entities are merged, because merging needs real sets.
        // A TreeSet of 0, 8 and 17 becomes "[0, 8, 17]".
        tipos.values().forEach(r -> r.replaceAll((k, v) -> v instanceof Set ? v.toString() : v));
        out.put("por_tipo", tipos);
        return out;
    }
}
