package dev.welvezo.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;
import dev.welvezo.Cliente;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Los mixins tejidos en el juego alimentan la toma: el dibujo de los mobs, el aviso de bloque y las grietas. */
class GanchosTest {

    @TempDir
    Path juego;

    @Test
    void unaTomaLeeElDibujoDelJuegoElAvisoDeBloqueYLasGrietas() throws Exception {
        // Tiempo de sobra por tick: las secciones se capturan en un tick, no a medias.
        System.setProperty("welvezo.secciones.msPorTick", "10000");
        System.setProperty("welvezo.export.sinPreguntar", "true");
        Cliente c = Cliente.arrancar(juego);
        c.jugar("play", "chat /summon minecraft:cow ~4 ~ ~", "tick 1", "key J", "tick 2",
                // x=16 abre su seccion: la de x=15 ve su cara y tambien cambia.
                "chat /setblock 16 -60 5 stone", "tick 1", "mine 2 -61 4", "tick 2");

        PrintStream antes = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true, StandardCharsets.UTF_8));
        try {
            c.jugar("key J", "tick 200");
        } finally {
            System.setErr(antes);
        }
        String s = log.toString(StandardCharsets.UTF_8);
        Matcher juegoLeido = Pattern.compile("poses de mobs: juego=(\\d+)").matcher(s);
        assertTrue(juegoLeido.find() && Integer.parseInt(juegoLeido.group(1)) > 0, s);
        assertTrue(s.contains("3 por aviso de bloque y 0 por la barrida"), s);
        Path escena;
        try (var l = Files.list(juego.resolve("welvezo-exports/escenas"))) {
            escena = l.filter(Files::isDirectory).findFirst().orElseThrow();
        }
        assertEquals(1, JsonParser.parseString(Files.readString(escena.resolve("escena.json")))
                .getAsJsonObject().get("grietas").getAsInt());
    }
}
