/*
 * Checks that leaving the world settles work in progress. An H recording started just before
 * leaving is exported, and a J world recording that is busy stops being busy after leaving.
 */
package dev.welvezo.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.welvezo.Cliente;
import dev.welvezo.world.WorldRecorder;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SalirDelMundoTest {

    @TempDir
    Path juego;

    @Test
    void salirDelMundoExportaLaHYCierraLaTomaDeJ() throws Exception {
        Cliente cliente = Cliente.arrancar(juego);
        // Only 20 ticks pass after H, well short of the 5 s take, so the file exists because of
        // "leave".
        cliente.jugar("play", "chat /summon minecraft:cow ~4 ~ ~", "look 4.5 -59.5 0.5", "key H", "tick 20", "leave");
        assertTrue(Files.exists(juego.resolve("welvezo-exports/minecraft/cow/cow_anim_1/cow_anim_1.glb")));
        cliente.jugar("play", "key J", "tick 20");
        // busy is static, so it reflects the recorder state across play sessions of the same
        // client.
        assertTrue(WorldRecorder.busy());
        cliente.jugar("leave");
        assertFalse(WorldRecorder.busy());
    }
}
