/*
 * Checks the M key in and out of a J scene. On its own it records numbered .move files. During a
 * scene the first M ends the scene's own track, and the second starts a separate one that outlives
 * the export. The scene is left with no move at all. Chat lines, line counts and the player's x in
 * the first file confirm it.
 */
package dev.welvezo.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import dev.welvezo.Cliente;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TomaMoveTest {

    @TempDir
    Path juego;

    /** La x del jugador en una linea de un .move. */
    private static double xJugador(String linea) {
        // Each entity is an array whose element 1 is the type and element 2 the x; the first
        // player found wins, and a line without one fails the test.
        for (JsonElement e : JsonParser.parseString(linea).getAsJsonObject().getAsJsonArray("entidades"))
            if (e.getAsJsonArray().get(1).getAsString().equals("minecraft:player")) return e.getAsJsonArray().get(2).getAsDouble();
        throw new AssertionError("sin jugador en " + linea);
    }

    @Test
    void mSolaGrabaUnMoveYLaQueSeAbreDuranteUnaTomaQuedaFueraDeLaEscena() throws Exception {
        // The first M starts move_1 with the player at x 0.5, and the teleport to x 3 lands in it
        // before the second M.
        String salida = Cliente.arrancar(juego).jugar("play", "chat /summon minecraft:cow ~4 ~ ~", "tick 1",
                "key M", "tick 5", "chat /tp 3 -60 0.5", "tick 5", "key M", "tick 1",
                // Durante la toma: la primera M corta la pista de la escena, la segunda abre una aparte.
                "key J", "tick 10", "key M", "tick 5", "key M", "tick 10", "key J", "tick 5", "button Exportar", "tick 200",
                "key M", "tick 1");
        List<String> chat = salida.lines().filter(l -> l.startsWith("[chat] [WelveZo] move:") || l.startsWith("[chat] Escena"))
                .map(l -> l.substring(7)).toList();
        // Six lines: start, move_1, move_2 (the scene track cut), separate start, export, move_3.
        assertEquals(6, chat.size(), salida);
        String grabando = "[WelveZo] move: grabando el movimiento de la escena (M para terminar)";
        assertEquals(List.of(grabando, "[WelveZo] move: listo -> move_1.move", "[WelveZo] move: listo -> move_2.move",
                grabando), chat.subList(0, 4), salida);
        assertTrue(chat.get(4).startsWith("Escena grabada: "), salida);
        assertEquals("[WelveZo] move: listo -> move_3.move", chat.get(5), salida);

        Path move = juego.resolve("welvezo-exports/move");
        List<String> sola = Files.readAllLines(move.resolve("move_1.move"));
        // Ten lines, one per tick between the two M presses: 5 ticks, the teleport, then 5 more
        // ticks.
        assertEquals(10, sola.size());
        assertEquals(0.5, xJugador(sola.get(0)));
        assertEquals(3.0, xJugador(sola.get(9)));
        // La pista aparte siguio hasta su M, despues de exportada la escena, y la escena no lleva ninguna.
        assertTrue(Files.readAllLines(move.resolve("move_3.move")).size() > 200);
        Path escena;
        try (var l = Files.list(juego.resolve("welvezo-exports/escenas"))) {
            escena = l.filter(Files::isDirectory).findFirst().orElseThrow();
        }
        assertFalse(Files.exists(escena.resolve("movimiento.move")));
        assertFalse(Files.readString(escena.resolve("escena.json")).contains("\"move\""));
    }
}
