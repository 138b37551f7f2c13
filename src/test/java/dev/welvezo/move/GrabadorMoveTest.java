/*
 * Checks GrabadorMove, which writes one JSON line per client tick, holding camera values and one
 * row per entity, between empezar() and terminar(). The player is pushed 0.25 blocks along +x
 * before each of eight ticks while a summoned cow moves by itself. The test then reads the file
 * and compares the first and last lines. Finally it checks that terminar() with nothing recording
 * returns null, and that a recording with no ticks leaves no file.
 */
package dev.welvezo.move;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import dev.welvezo.Cliente;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GrabadorMoveTest {

    @TempDir
    Path juego;

    /** La fila de la entidad de ese tipo en una línea del archivo. */
    private static JsonArray fila(String linea, String tipo) {
        // Index 1 of each entity row is the type id; the first matching row is returned.
        for (JsonElement e : JsonParser.parseString(linea).getAsJsonObject().getAsJsonArray("entidades"))
            if (e.getAsJsonArray().get(1).getAsString().equals(tipo)) return e.getAsJsonArray();
        throw new AssertionError("sin " + tipo + " en " + linea);
    }

    @Test
    void unaLineaPorTickConElJugadorYLaVacaMoviendose() throws Exception {
        Cliente c = Cliente.arrancar(juego);
        c.jugar("play", "chat /summon minecraft:cow ~3 ~ ~", "tick 10");
        Player jugador = Minecraft.getInstance().player;

        Path p = GrabadorMove.empezar();
        assertNotNull(p);
        // The first recording in a fresh game folder is numbered 1.
        assertEquals(juego.resolve("welvezo-exports/move/move_1.move"), p);
        for (int i = 0; i < 8; i++) {
            jugador.setPos(jugador.getX() + 0.25, jugador.getY(), jugador.getZ()); // camina hacia +x
            c.jugar("tick 1");
        }
        assertEquals(p, GrabadorMove.terminar());
        assertFalse(GrabadorMove.grabando());

        List<String> lineas = Files.readAllLines(p);
        // Eight ticks give eight lines.
        assertEquals(8, lineas.size());
        JsonObject primera = JsonParser.parseString(lineas.get(0)).getAsJsonObject();
        assertEquals(8, primera.getAsJsonArray("camara").size());
        // The first camera value counts ticks from 0, so the eighth line holds 7.
        assertEquals(7, JsonParser.parseString(lineas.get(7)).getAsJsonObject().getAsJsonArray("camara").get(0).getAsInt());
        String jug = "minecraft:player", vaca = "minecraft:cow";
        // Index 2 of a row is x: seven steps of 0.25 separate the first line from the last.
        assertEquals(fila(lineas.get(0), jug).get(2).getAsDouble() + 7 * 0.25, fila(lineas.get(7), jug).get(2).getAsDouble(), 1e-6);
        JsonArray v0 = fila(lineas.get(0), vaca), v7 = fila(lineas.get(7), vaca);
        // x and z, at indices 2 and 4, are compared together so movement on either axis counts.
        assertNotEquals(List.of(v0.get(2), v0.get(4)), List.of(v7.get(2), v7.get(4))); // la vaca deambula

        assertNull(GrabadorMove.terminar()); // sin grabar
        // empezar() still returns a path when no tick follows, but terminar() then deletes nothing
        // into existence: it returns null and the path does not exist.
        Path vacia = GrabadorMove.empezar();
        assertNull(GrabadorMove.terminar()); // sin ticks: no queda archivo
        assertFalse(Files.exists(vacia));
    }
}
