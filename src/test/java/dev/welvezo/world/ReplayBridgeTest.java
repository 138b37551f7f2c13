/*
 * Sends Replay path start and stop events and checks three things. They start a scene recording
 * only after K switches the option on. A path stop ends the recording it started and opens
 * PantallaElegirMobs. A recording begun with J survives a path stop. The chat lines and the two
 * .mcscene files confirm the sequence.
 */
package dev.welvezo.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.welvezo.Cliente;
import dev.welvezo.mapa.PantallaElegirMobs;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ReplayBridgeTest {

    @TempDir
    Path juego;

    @Test
    void elCaminoDeReplayGrabaLaEscenaSoloConKEnSiYNoCortaUnaTomaAMano() throws Exception {
        Cliente c = Cliente.arrancar(juego);
        // K en NO: el camino no arranca nada.
        c.jugar("play", "chat /summon minecraft:cow ~4 ~ ~", "tick 1", "key K", "tick 1", "replay start", "tick 10");
        // One press of K leaves the option at NO, so this path start records nothing.
        assertFalse(WorldRecorder.busy());
        c.jugar("replay stop", "tick 2", "key K", "tick 1", "replay start", "tick 20");
        assertTrue(WorldRecorder.busy());
        c.jugar("replay stop", "tick 1");
        // Ending the path ended its own recording and opened the mob chooser for export.
        assertTrue(Minecraft.getInstance().screen instanceof PantallaElegirMobs);
        // Una toma a mano no la corta el fin del camino.
        c.jugar("button Exportar", "tick 200", "key J", "tick 5", "replay start", "tick 10", "replay stop", "tick 5");
        assertTrue(WorldRecorder.busy());
        assertNull(Minecraft.getInstance().screen);
        String salida = c.jugar("key J", "tick 5", "button Exportar", "tick 200");

        List<String> chat = salida.lines().filter(l -> l.startsWith("[chat] ") && (l.contains("Replay") || l.contains("Grabando") || l.contains("Escena")))
                .map(l -> l.substring(7)).toList();
        assertEquals(List.of("[WelveZo] Grabar escena con los caminos de Replay: NO",
                "[WelveZo] Grabar escena con los caminos de Replay: SI",
                "WelveZo: grabando la escena del camino de Replay"), chat.subList(0, 3), salida);
        // After the three toggle and start lines come the first export, the manual start line and
        // the second export: six lines in all.
        assertTrue(chat.get(3).startsWith("Escena grabada: ") && chat.get(4).startsWith("[WelveZo] Grabando escena (J")
                && chat.get(5).startsWith("Escena grabada: ") && chat.size() == 6, salida);
        try (var l = Files.list(juego.resolve("welvezo-exports/escenas"))) {
            assertEquals(2, l.filter(p -> p.toString().endsWith(".mcscene")).count());
        }
    }
}
