package dev.welvezo.mapa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.welvezo.Cliente;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** La pantalla del mapa con Distant Horizons cargado. */
class PantallaMapaDhTest {

    @TempDir
    Path juego;

    /** Los dos tests cambian estas opciones, que son estaticas: cada uno empieza con las de fabrica. */
    @BeforeEach
    void dhConTodosLosNiveles() {
        OpcionesGrabacion.incluirDh = true;
        OpcionesGrabacion.dhNiveles = 255;
    }

    @Test
    void cadaOpcionCambiaYGuardarLasEscribe() throws Exception {
        Cliente c = Cliente.arrancarConDh(juego);
        // Cada deslizador en su mitad: la perilla recorre de x + 4 a x + ancho - 4.
        String s = c.jugar("play", "tick 5", "key O", "tick 1", "click 535 70", "click 705 70", "click 620 94",
                "button Terreno", "button Distant", "click 620 166", "button 1x1",
                "click 705 214", "type 9", "button Limitar", "click 705 214", "type abc", "type 5", "tick 1", "screen");
        for (String control : new String[] {"Alto: 68 bloques", "Hondo: 66 bloques", "Detalle (bloques reales): 264",
                "Terreno simplificado: NO", "Distant Horizons: NO se exporta", "Textura de DH hasta: 512",
                "1x1 ✖", "2x2 ✔", "Limitar tiempo: SI", "valor=\"605\"", "Guardar opciones ✖"}) {
            assertTrue(s.contains(control), control);
        }
        s = c.jugar("button Guardar", "screen", "click 536 70", "tick 1", "screen");
        assertEquals("{\"radio_detalle\":264,\"arriba\":68,\"abajo\":66,\"usar_limites\":true,\"incluir_dh\":false,"
                        + "\"lod_propio\":false,\"dh_niveles\":254,\"dh_radio_textura\":512,\"limitar_tiempo\":true,"
                        + "\"segundos_limite\":605}",
                Files.readString(juego.resolve("config/welvezo2-grabacion.json")));
        assertTrue(s.contains("Opciones guardadas ✔"));
        // Un cambio despues de guardar vuelve a avisar.
        String ultima = s.substring(s.lastIndexOf("[screen]"));
        assertTrue(ultima.contains("Alto: 69 bloques") && ultima.contains("Guardar opciones ✖"));
    }

    @Test
    void lasSeccionesDeDhSeVenPorNivelYLasApagadasSeVan() throws Exception {
        Cliente c = Cliente.arrancarConDh(juego);
        c.jugar("play", "tick 5", "key O", "tick 1", "screenshot todos", "button 1x1", "screenshot sin_1x1");
        BufferedImage todos = ImageIO.read(juego.resolve("screenshots/todos.png").toFile());
        BufferedImage sin = ImageIO.read(juego.resolve("screenshots/sin_1x1.png").toFile());
        // Junto al jugador van secciones 1x1 (celeste), mas afuera 2x2 (verde) y en las esquinas 4x4 (amarillo).
        int celeste = todos.getRGB(180, 200), verde = todos.getRGB(60, 200), amarillo = todos.getRGB(60, 80);
        assertTrue((celeste & 255) > (celeste >> 16 & 255) + 16, Integer.toHexString(celeste));
        assertTrue((verde & 255) < 0x50 && (verde >> 16 & 255) < 0x60, Integer.toHexString(verde));
        assertTrue((amarillo >> 16 & 255) > 0x90, Integer.toHexString(amarillo));
        // Sin el nivel 1x1 lo de junto al jugador pierde el celeste; lo demas queda igual.
        assertTrue((sin.getRGB(180, 200) & 255) < 0x50, Integer.toHexString(sin.getRGB(180, 200)));
        assertEquals(verde, sin.getRGB(60, 200));
    }
}
