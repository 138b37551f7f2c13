package dev.welvezo.mapa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.welvezo.Cliente;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PantallaMapaTest {
    private static final int JUGADOR = 0xFFFF3030;   // el punto del jugador
    private static final int VERDE = 0xFF30D030;     // el contorno de lo cargado
    private static final int ZONA = 0xFF55AAFF;      // el contorno de la zona

    @TempDir
    Path juego;

    @Test
    void conOAbreElMapaDeLoCargadoYLaColumnaDeOpciones() throws Exception {
        Cliente c = Cliente.arrancar(juego);
        assertTrue(c.jugar("key O", "tick 1", "screen").endsWith("[screen] TitleScreen \"Minecraft\" 854x480\n"));
        String s = c.jugar("play", "tick 5", "key O", "tick 1", "screen", "screenshot abierto");
        for (String control : new String[] {"Usar esta zona", "Todo lo cargado", "Alto: 48 bloques",
                "Hondo: 24 bloques", "Detalle (bloques reales): 32", "Terreno simplificado mas alla del detalle: SI",
                "Distant Horizons: no esta instalado\" 460,132 320x20 inactivo", "Textura de DH hasta: 320",
                "1x1 ✔", "64+ ✔", "Limitar tiempo: NO", "valor=\"60\" no-editable",
                "ayuda=\"Escribe estas opciones en config/welvezo2-grabacion.json.\"", "YouTube", "Ko-fi"}) {
            assertTrue(s.contains(control), control);
        }
        // El contorno verde encierra un cuadrado (lo cargado alrededor del chunk 0,0) con el jugador adentro.
        BufferedImage img = ImageIO.read(juego.resolve("screenshots/abierto.png").toFile());
        int[] verde = caja(img, VERDE);
        int[] jugador = caja(img, JUGADOR);
        assertEquals(verde[2] - verde[0], verde[3] - verde[1]);
        assertTrue(verde[2] - verde[0] > 300, "lado " + (verde[2] - verde[0]));
        assertTrue(jugador[0] > verde[0] && jugador[2] < verde[2] && jugador[1] > verde[1] && jugador[3] < verde[3]);
    }

    @Test
    void laZonaMarcadaRecortaLaTomaHastaTodoLoCargado() throws Exception {
        Cliente c = Cliente.arrancar(juego);
        // El centro del mapa es el bloque 8 y cada pixel ~0.65 bloques: el arrastre cubre los chunks 0..1.
        String s = c.jugar("play", "tick 5", "key O", "tick 1", "drag 230 254 262 286", "button Usar esta zona",
                "key J", "tick 40", "key J", "tick 1", "button Exportar", "tick 200");
        assertTrue(s.contains("[chat] Zona a grabar: chunks 0,0 a 1,1 (32x32 bloques) en minecraft:overworld;"));
        // 2x2 chunks con 4 secciones de alto cada uno (de 24 abajo a 48 arriba del suelo).
        assertEquals(16, secciones(s));

        s = c.jugar("key O", "tick 1", "screenshot otra_vez", "button Todo lo cargado",
                "key J", "tick 40", "key J", "tick 1", "button Exportar", "tick 200");
        int[] zona = caja(ImageIO.read(juego.resolve("screenshots/otra_vez.png").toFile()), ZONA);
        assertTrue(zona[2] - zona[0] > 40 && zona[3] - zona[1] == zona[2] - zona[0], java.util.Arrays.toString(zona));
        // Sin zona: los 5x5 chunks del radio de detalle (32 bloques), 4 secciones cada uno.
        assertEquals(100, secciones(s));
    }

    @Test
    void ruedaArrastreYClicDelMedioYLaColumnaQueNoEntra() throws Exception {
        Cliente c = Cliente.arrancar(juego);
        c.jugar("play", "tick 5");
        Minecraft.getInstance().ventanaAlto = 240;   // el mapa mide 196 (x 12..208, y 36..232); la columna, desde x 220
        c.jugar("key O", "tick 1", "screenshot z0", "scroll 200 134 1", "screenshot z1",
                "drag 100 100 60 80 1", "screenshot z2", "click 100 100 2", "screenshot z3");
        int[] z0 = caja(ImageIO.read(juego.resolve("screenshots/z0.png").toFile()), JUGADOR);
        int[] z1 = caja(ImageIO.read(juego.resolve("screenshots/z1.png").toFile()), JUGADOR);
        int[] z2 = caja(ImageIO.read(juego.resolve("screenshots/z2.png").toFile()), JUGADOR);
        int[] z3 = caja(ImageIO.read(juego.resolve("screenshots/z3.png").toFile()), JUGADOR);
        // Acercar deja quieto lo que esta bajo el puntero: el jugador se aleja de el 1.25 veces.
        assertEquals((200 - z0[0]) * 1.25, 200 - z1[0], 1.5);
        assertEquals(z1[0] - 40, z2[0], 1);
        assertEquals(z1[1] - 20, z2[1], 1);
        assertEquals(z0[0], z3[0]);
        assertEquals(z0[1], z3[1]);

        // La columna cuelga 98 pixeles bajo la ventana: guardar y los enlaces quedan ocultos.
        String s = c.jugar("screen", "button Guardar");
        assertTrue(s.contains("\" 220,228 320x20 oculto") && s.endsWith("no button starting with Guardar\n"), s);
        assertFalse(Files.exists(juego.resolve("config/welvezo2-grabacion.json")));
        for (int i = 0; i < 7; i++) c.jugar("scroll 400 150 -1");
        s = c.jugar("button Guardar", "screen");
        assertTrue(Files.exists(juego.resolve("config/welvezo2-grabacion.json")));
        assertTrue(s.contains("BotonConIcono \"YouTube\" 220,154 158x18 ayuda"), s);
    }

    @Test
    void losEnlacesPreguntanYDespuesSeAbren() throws Exception {
        Cliente c = Cliente.arrancar(juego);
        String s = c.jugar("play", "tick 5", "key O", "tick 1", "button YouTube", "screen", "button No", "screen");
        assertTrue(s.contains("[screen] ConfirmLinkScreen \"Open this link?\""));
        assertFalse(s.contains("Opening link"));
        assertTrue(s.substring(s.lastIndexOf("[screen]")).startsWith("[screen] PantallaMapa"));
        s = c.jugar("button YouTube", "button Yes", "button Ko-fi", "button Yes", "screen");
        assertTrue(s.contains("[chat] Opening link: https://www.youtube.com/@canal-ejemplo\n"
                + "[chat] Opening link: https://ko-fi.com/canal-ejemplo\n[screen] PantallaMapa"));
    }

    /** {x0, y0, x1, y1} de los pixeles de ese color exacto. */
    static int[] caja(BufferedImage img, int color) {
        int[] c = {Integer.MAX_VALUE, Integer.MAX_VALUE, -1, -1};
        for (int y = 0; y < img.getHeight(); y++) {
            for (int x = 0; x < img.getWidth(); x++) {
                if (img.getRGB(x, y) != color) continue;
                c[0] = Math.min(c[0], x); c[1] = Math.min(c[1], y);
                c[2] = Math.max(c[2], x); c[3] = Math.max(c[3], y);
            }
        }
        assertTrue(c[2] >= 0, "sin pixeles " + Integer.toHexString(color));
        return c;
    }

    /** Las secciones de la ultima escena grabada que nombra el chat. */
    private static int secciones(String salida) throws Exception {
        Matcher m = Pattern.compile("\\[chat\\] Escena grabada: (.*)\\.mcscene\n").matcher(salida);
        String dir = null;
        while (m.find()) dir = m.group(1);
        String json = Files.readString(Path.of(dir, "escena.json"));
        Matcher n = Pattern.compile("\"secciones\": (\\d+)").matcher(json);
        assertTrue(n.find());
        return Integer.parseInt(n.group(1));
    }
}
