package dev.welvezo.zona;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * La zona del sujeto seguida en el cliente, tick a tick. Un cambio de zona
 * vale recién cuando se lee igual {@link #TICKS_PARA_CAMBIAR} ticks seguidos,
 * para que pasar bajo un árbol o saltar no cambie lo que se graba.
 */
@EventBusSubscriber(modid = "welvezo2", value = Dist.CLIENT)
public final class ZonaCliente {

    private static final int TICKS_PARA_CAMBIAR = 20;

    private static ZonaDetector.Zona zona;
    private static ZonaDetector.Zona candidata;
    private static int ticksCandidata;
    private static ClientLevel nivel;

    private ZonaCliente() {
    }

    /** La entidad en la que se centra la toma: la de la cámara o el jugador; null si no hay. */
    public static Entity sujeto(Minecraft mc) {
        Entity e = mc.getCameraEntity();
        return e != null ? e : mc.player;
    }

    /** La zona seguida; null = todavía no se sabe. */
    public static ZonaDetector.Zona zona() {
        return zona;
    }

    @SubscribeEvent
    public static void onTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        Entity suj = sujeto(mc);
        // Otro nivel (o ninguno): lo seguido antes ya no vale.
        if (mc.level != nivel || suj == null) {
            nivel = mc.level;
            zona = null;
            candidata = null;
        }
        if (nivel == null || suj == null) return;
        ZonaDetector.Zona z = ZonaDetector.leer(nivel, suj.getEyePosition()).zona();
        if (zona == null || z == zona) {
            zona = z;
            candidata = null;
            return;
        }
        if (z != candidata) {
            candidata = z;
            ticksCandidata = 0;
        }
        if (++ticksCandidata >= TICKS_PARA_CAMBIAR) {
            zona = z;
            candidata = null;
        }
    }
}
