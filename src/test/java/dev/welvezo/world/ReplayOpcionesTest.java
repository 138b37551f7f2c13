/*
 * Saves radio_detalle 16 in the config before start and checks that the first Replay recording
 * uses it rather than a larger radius.
 */
package dev.welvezo.world;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.welvezo.Cliente;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ReplayOpcionesTest {

    @TempDir
    Path juego;

    @Test
    void laPrimeraTomaDeReplayUsaElRadioGuardado() throws Exception {
        Files.createDirectories(juego.resolve("config"));
        Files.writeString(juego.resolve("config/welvezo2-grabacion.json"), "{\"radio_detalle\":16}");
        // One tick after the path starts, the take's chunk set is expected to be in place.
        Cliente.arrancar(juego).jugar("play", "tick 1", "replay start", "tick 1");
        // 16 bloques alrededor del chunk 0,0: 3 x 3 chunks; con 32 serian 5 x 5.
        assertEquals(9, WorldRecorder.chunksDeLaToma().size());
    }
}
