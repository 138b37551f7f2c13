/*
 * Starts a client on the flat world and checks that ZonaDetector reads the eye position as
 * surface. It then lays a 9 x 9 stone roof at y -57 over the player and checks that the reading
 * turns to cave. ZonaCliente's zone lags behind the raw reading: one tick after the roof appears
 * it still reports surface, and it switches after twenty more ticks.
 */
package dev.welvezo.zona;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.welvezo.Cliente;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ZonaDetectorTest {

    @TempDir
    Path juego;

    @Test
    void superficieEnElMundoPlanoYCuevaBajoUnTechoDePiedra() throws Exception {
        Cliente c = Cliente.arrancar(juego);
        c.jugar("play", "tick 1");
        Minecraft mc = Minecraft.getInstance();
        assertEquals(ZonaDetector.Zona.SUPERFICIE, ZonaDetector.leer(mc.level, mc.player.getEyePosition()).zona());
        assertEquals(-60, ZonaDetector.suelo(mc.level, 0, 0));
        assertEquals(ZonaDetector.Zona.SUPERFICIE, ZonaCliente.zona());

        List<String> techo = new ArrayList<>();
        for (int x = -4; x <= 4; x++)
            for (int z = -4; z <= 4; z++) techo.add("chat /setblock " + x + " -57 " + z + " stone");
        techo.add("tick 1");
        c.jugar(techo.toArray(new String[0]));
        ZonaDetector.Lectura l = ZonaDetector.leer(mc.level, mc.player.getEyePosition());
        assertEquals(ZonaDetector.Zona.CUEVA, l.zona());
        // suelo moves from -60 to -56, the level just above the stone roof at -57.
        assertEquals(-56, l.suelo());
        assertEquals(-56, ZonaDetector.suelo(mc.level, 0, 0));
        // El cliente cambia de zona recién cuando la lectura se sostiene.
        assertEquals(ZonaDetector.Zona.SUPERFICIE, ZonaCliente.zona());
        c.jugar("tick 20");
        assertEquals(ZonaDetector.Zona.CUEVA, ZonaCliente.zona());
    }
}
