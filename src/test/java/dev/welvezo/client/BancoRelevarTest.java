/*
 * Sets both the bench and survey properties, runs the client until it stops itself, and checks the
 * survey report. The report must show one capture for every registered entity type but one, no
 * errors, a cow measurement, and no scene folder.
 */
package dev.welvezo.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.welvezo.Cliente;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BancoRelevarTest {

    @TempDir
    Path juego;

    @Test
    void elRelevamientoCapturaCadaTipoMenosElJugadorSinGrabarEscena() throws Exception {
        System.setProperty("welvezo.mobtest", "true");
        System.setProperty("welvezo.relevar", "true");
        Cliente.arrancar(juego).jugar("tick 100000");
        assertFalse(Minecraft.getInstance().isRunning());

        Path exports = juego.resolve("welvezo-exports");
        JsonObject o = JsonParser.parseString(Files.readString(exports.resolve("relevamiento.json"))).getAsJsonObject();
        int tipos = 0;
        // The registry is counted by iterating over it; the loop variable is unused.
        for (var t : BuiltInRegistries.ENTITY_TYPE) tipos++;
        // One fewer than registered; the test name says the player type is the one left out.
        assertEquals(tipos - 1, o.get("tipos_capturados").getAsInt(), o.toString());
        assertTrue(o.getAsJsonObject("errores").isEmpty(), o.toString());
        assertTrue(o.getAsJsonObject("medidas").has("minecraft:cow"), o.toString());
        // Unlike the plain bench, the survey writes no escenas folder.
        assertFalse(Files.exists(exports.resolve("escenas")));
    }
}
