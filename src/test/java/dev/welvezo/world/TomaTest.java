/*
 * Records a scene with a 3-second limit from config, pausing and resuming with U, and checks the
 * chat messages and that the take stops on its own. It also checks the duration and single pause
 * in escena.json, and the scene's own movimiento.move when M is not used. Without Distant
 * Horizons, no lod_dh or atlas_dh name may reach mundo.glb.
 */
package dev.welvezo.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import dev.welvezo.Cliente;
import dev.welvezo.LeerGlb;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TomaTest {

    @TempDir
    Path juego;

    @Test
    void uPausaYSigueYConElLimiteLaTomaSeCortaSolaALosTresSegundos() throws Exception {
        Files.createDirectories(juego.resolve("config"));
        // segundos_limite 3 at 20 ticks per second puts the cut at 60 recorded ticks.
        Files.writeString(juego.resolve("config/welvezo2-grabacion.json"), "{\"limitar_tiempo\":true,\"segundos_limite\":3}");
        Cliente c = Cliente.arrancar(juego);
        // 20 ticks, 20 en pausa y 25 mas: 2,25 s de escena, sigue grabando.
        c.jugar("play", "chat /summon minecraft:cow ~4 ~ ~", "tick 1", "key U", "tick 1",
                "key J", "tick 20", "key U", "tick 20", "key U", "tick 25");
        assertTrue(WorldRecorder.busy());
        // A los 3 s se corta sola, sin J: la pantalla de elegir mobs ya esta.
        String salida = c.jugar("tick 20", "button Exportar", "tick 200");
        List<String> chat = salida.lines().filter(l -> l.startsWith("[chat] [WelveZo]") || l.startsWith("[chat] Escena"))
                .map(l -> l.substring(7)).toList();
        assertEquals(List.of("[WelveZo] WelveZo: no hay ninguna grabacion para pausar",
                "[WelveZo] Grabando escena (J para terminar) \u00b7 detalle 32 bloques \u00b7 se corta a los 3 s",
                "[WelveZo] WelveZo: grabacion en PAUSA (U para seguir, J para terminar)",
                "[WelveZo] WelveZo: la grabacion sigue"), chat.subList(0, 4), salida);
        assertTrue(chat.get(4).startsWith("Escena grabada: ") && chat.size() == 5, salida);

        Path escena;
        try (var l = Files.list(juego.resolve("welvezo-exports/escenas"))) {
            escena = l.filter(Files::isDirectory).findFirst().orElseThrow();
        }
        JsonObject j = JsonParser.parseString(Files.readString(escena.resolve("escena.json"))).getAsJsonObject();
        float duracion = j.get("duracion").getAsFloat();
        // The cut lands at the 3 s limit, with a small tolerance below it.
        assertTrue(duracion > 2.9f && duracion <= 3f, "duracion " + duracion);
        JsonArray pausas = j.getAsJsonArray("pausas");
        assertEquals(1, pausas.size());
        // The pause is stored as a start and end pair whose difference is the 20 paused ticks.
        assertEquals(20, pausas.get(0).getAsJsonArray().get(1).getAsDouble() - pausas.get(0).getAsJsonArray().get(0).getAsDouble());
        // Sin M, la toma lleva su propio movimiento.
        assertEquals("movimiento.move", j.get("move").getAsString());
        // At least 60 lines, one per recorded tick up to the limit.
        assertTrue(Files.readAllLines(escena.resolve("movimiento.move")).size() >= 60);
        // Sin Distant Horizons no queda nada de el.
        JsonObject mundo = LeerGlb.json(escena.resolve("mundo.glb"));
        assertFalse(mundo.toString().contains("lod_dh") || mundo.toString().contains("atlas_dh"));
    }
}
