/*
 * Checks that FotoMundo.empezar takes a world snapshot only while an integrated server is running.
 * On the title screen it stays inactive and creates no folder. After play it becomes active and
 * writes a non-empty region file, and terminar turns it off again.
 */
package dev.welvezo.world;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.welvezo.Cliente;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FotoMundoTest {

    @TempDir
    Path juego;

    @Test
    void conServidorIntegradoQuedanLosArchivosDeRegionSinServidorNoHayFoto() throws Exception {
        Cliente c = Cliente.arrancar(juego);
        Path sinMundo = juego.resolve("tmp/foto-1");
        FotoMundo.empezar(sinMundo); // en la pantalla de título: no hay servidor integrado
        assertFalse(FotoMundo.activa());
        assertFalse(Files.exists(sinMundo));

        c.jugar("play", "tick 2");
        Path carpeta = juego.resolve("tmp/foto-2");
        // A second folder keeps this check apart from the foto-1 path that must not exist.
        FotoMundo.empezar(carpeta);
        assertTrue(FotoMundo.activa());
        // el jugador aparece cerca del origen: su región es la 0,0
        assertTrue(Files.size(carpeta.resolve("region/r.0.0.mca")) > 0);
        FotoMundo.terminar();
        assertFalse(FotoMundo.activa());
    }
}
