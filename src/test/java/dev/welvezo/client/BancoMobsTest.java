/*
 * Runs the mob test bench, switched on through system properties, with three mob types, one of
 * which is absent from the test registry. It then checks the JSON report written under
 * welvezo-exports. The client is ticked until the bench stops the game. The test then asserts the
 * spawned list, per-type frame counts, network packet counts, the first draw batch's shader, and
 * the scene and reference folders the report names.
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
import java.util.List;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BancoMobsTest {

    @TempDir
    Path juego;

    @Test
    void elBancoGrabaLaMuestraSinLosQueFaltanYEscribeMobtest() throws Exception {
        // The properties are set before arrancar so they are already in place when the client
        // starts.
        System.setProperty("welvezo.mobtest", "true");
        // el creeper no esta en el registro del juego de prueba: se saltea
        System.setProperty("welvezo.mobtest.mobs", "minecraft:cow,minecraft:creeper,minecraft:zombie");
        // 8 s: las tandas se arman en la muestra 150, una por cuadro.
        System.setProperty("welvezo.mobtest.segundos", "8");
        // A very large tick count leaves room for the bench to run out. The next line checks that
        // the bench stopped the client by itself.
        Cliente.arrancar(juego).jugar("tick 100000");
        assertFalse(Minecraft.getInstance().isRunning());

        JsonObject o = JsonParser.parseString(Files.readString(
                juego.resolve("welvezo-exports").resolve("mobtest.json"))).getAsJsonObject();
        // Only cow and zombie remain, in the order given. The values are JSON primitives, so
        // String.valueOf keeps their quotes.
        assertEquals(List.of("\"minecraft:cow\"", "\"minecraft:zombie\""),
                o.getAsJsonObject("spawneados").asMap().values().stream().map(String::valueOf).toList(), o.toString());
        assertTrue(o.getAsJsonArray("descartados").isEmpty(), o.toString());
        for (String tipo : List.of("minecraft:cow", "minecraft:zombie")) {
            // 160 frames per type is 8 seconds at 20 per second.
            assertEquals(160, o.getAsJsonObject("medidas").getAsJsonObject(tipo).get("cuadros").getAsInt(), o.toString());
        }
        // Los paquetes de cada tick y las tandas de dibujo llegan por los mixins tejidos en el juego.
        assertTrue(o.getAsJsonObject("red").getAsJsonObject("paquetes").get("Bundle").getAsInt() > 0, o.toString());
        assertEquals("rendertype_entity_cutout_no_cull",
                o.getAsJsonArray("tandas").get(0).getAsJsonObject().get("shader").getAsString(), o.toString());
        Path escena = Path.of(o.get("escena").getAsString());
        assertTrue(Files.exists(escena.resolve("escena.json")));
        JsonObject indice = JsonParser.parseString(Files.readString(
                Path.of(o.get("referencia").getAsString()).resolve("indice.json"))).getAsJsonObject();
        // The reference index must list exactly the same keys as the spawned map.
        assertEquals(o.getAsJsonObject("spawneados").keySet(), indice.keySet());
    }
}
