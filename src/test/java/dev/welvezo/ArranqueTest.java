/*
 * Boots a test client in a fresh temporary game folder and checks, from its captured console
 * output, that the mod lists exactly eleven key bindings, each with its expected default key or as
 * not bound.
 */
package dev.welvezo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ArranqueTest {

    @TempDir
    Path juego;

    @Test
    void elClienteListaLasOnceTeclasDelMod() throws Exception {
        String salida = Cliente.arrancar(juego).jugar();
        // Only the mod's lines under the controls tag count. The whole output is passed as the
        // assertion message, so a failure shows everything that was printed.
        List<String> teclas = salida.lines().filter(l -> l.startsWith("[controls] WelveZo | ")).toList();
        assertEquals(11, teclas.size(), salida);
        for (String k : List.of("export) = G", "record) = H", "world) = J", "mapa) = O", "move) = M", "replay) = K",
                "pausar) = U", "exportar_mundo) = Not bound", "exportar_mundo_mob) = Not bound",
                "exportar_jugador) = Not bound", "grabar_mundo) = Not bound")) {
            // Prefixing the namespace and matching the line's end ties each expected entry to one
            // binding: "exportar_mundo) = Not bound" cannot match the "exportar_mundo_mob" line.
            assertTrue(teclas.stream().anyMatch(l -> l.endsWith("key.welvezo2." + k)), k + "\n" + salida);
        }
    }
}
