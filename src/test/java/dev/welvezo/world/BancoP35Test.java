/*
 * Runs the built-in p35 check, switched on by a system property, for up to 100000 ticks. The run
 * must end with the game closed. The summary is captured from System.err and must show zero
 * failures, and a map screenshot must exist in the screenshots folder.
 */
package dev.welvezo.world;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.welvezo.Cliente;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BancoP35Test {

    @TempDir
    Path juego;

    @Test
    void laPruebaP35CorreEnteraSinFallosYCierraElJuego() throws Exception {
        // The property is set before the client starts so the check is active from the first tick.
        System.setProperty("welvezo.p35test", "true");
        Cliente c = Cliente.arrancar(juego);
        // El resumen sale por el log (slf4j-simple escribe en System.err).
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        PrintStream antes = System.err;
        // Autoflush plus UTF-8 keep every log line readable from the buffer once the run ends.
        System.setErr(new PrintStream(log, true, StandardCharsets.UTF_8));
        try {
            c.jugar("tick 100000");
        } finally {
            // Restoring System.err in finally keeps later tests from writing into this buffer if
            // the run throws.
            System.setErr(antes);
        }
        String l = log.toString(StandardCharsets.UTF_8);
        assertFalse(Minecraft.getInstance().isRunning(), l);
        assertTrue(l.matches("(?s).*\\[p35\\] ==== RESUMEN: \\d+ OK, 0 FALLO ====.*"), l);
        assertTrue(Files.exists(juego.resolve("screenshots").resolve("p35-mapa.png")), l);
    }
}
