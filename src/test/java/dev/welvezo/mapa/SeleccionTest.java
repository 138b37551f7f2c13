/*
 * Checks the marked-zone filter. A Seleccion in the player's current dimension becomes the active
 * zone, and entraChunk and entra then accept only its inclusive chunk rectangle. A zone in another
 * dimension stays marked but is not active, so everything passes. limpiar() removes the mark.
 */
package dev.welvezo.mapa;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.welvezo.Cliente;

import java.nio.file.Path;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SeleccionTest {

    @TempDir
    Path juego;

    @Test
    void laZonaMarcadaDejaEntrarSoloLoDeAdentroYSoloEnSuDimension() throws Exception {
        Cliente.arrancar(juego).jugar("play", "tick 1");
        // Chunks x 0..1 and z -1..1, both ends included. In blocks that is x 0..31 and z -16..31,
        // so (32, 0), (-1, 0) and (0, -17) each fall one block outside.
        Seleccion s = new Seleccion(Seleccion.nombreDimension(Minecraft.getInstance().level), 0, -1, 1, 1);
        Seleccion.fijar(s);
        assertSame(s, Seleccion.actual());
        assertTrue(Seleccion.entraChunk(0, -1) && Seleccion.entraChunk(1, 1));
        assertFalse(Seleccion.entraChunk(2, 0) || Seleccion.entraChunk(0, -2) || Seleccion.entraChunk(-1, 0));
        assertTrue(Seleccion.entra(31, -16) && Seleccion.entra(0, 31));
        assertFalse(Seleccion.entra(32, 0) || Seleccion.entra(-1, 0) || Seleccion.entra(0, -17));

        // The player is not in the nether, so this zone becomes marked without becoming the active
        // one.
        Seleccion nether = new Seleccion("minecraft:the_nether", 0, 0, 0, 0);
        Seleccion.fijar(nether);
        assertNull(Seleccion.actual());
        assertSame(nether, Seleccion.marcada());
        assertTrue(Seleccion.entraChunk(50, 50), "sin zona activa entra todo");
        Seleccion.limpiar();
        assertNull(Seleccion.marcada());
    }
}
