package dev.welvezo;

import com.mojang.logging.LogUtils;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;

import org.slf4j.Logger;

/**
 * Clase principal del mod: el cargador la construye con el bus del mod. Todo el trabajo vive en los
 * suscriptores de cada paquete.
 */
@Mod(value = "welvezo2", dist = Dist.CLIENT)
public final class WelveZo {

    public static final Logger LOG = LogUtils.getLogger();

    public WelveZo(IEventBus modBus) {
        LOG.info("WelveZo cargado");
    }
}
