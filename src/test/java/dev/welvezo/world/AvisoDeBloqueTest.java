package dev.welvezo.world;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.welvezo.Cliente;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AvisoDeBloqueTest {

    @TempDir
    Path juego;

    @Test
    void unBloqueEnElBordeMarcaSuSeccionYLaVecinaYElTickLasRecaptura() throws Exception {
        // Tiempo de sobra por tick: las altas y las dos secciones marcadas se capturan en un tick, no a medias.
        System.setProperty("welvezo.secciones.msPorTick", "10000");
        Cliente c = Cliente.arrancar(juego);
        c.jugar("play", "tick 1");
        WorldRecorder.start(16, 20f, 60f, p -> {});
        c.jugar("tick 2");
        // x=16 abre su sección: la de x=15 ve su cara y también cambia.
        c.jugar("chat /setblock 16 -60 5 stone");
        WorldRecorder.bloqueCambio(new BlockPos(16, -60, 5)); // como MixinClientLevel en sendBlockUpdated
        c.jugar("tick 1");

        PrintStream antes = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true, StandardCharsets.UTF_8));
        try {
            WorldRecorder.stop();
        } finally {
            System.setErr(antes);
        }
        String s = log.toString(StandardCharsets.UTF_8);
        assertTrue(s.contains("secciones: 2 recapturas, 2 por aviso de bloque y 0 por la barrida"), s);
    }
}
