/*
 * Checks how recording options are read from and saved to a JSON file. After the client starts in
 * a temporary game folder, a JSON file is written under config and read once into static fields,
 * with an out-of-range seconds limit capped. One field is then changed and the options are written
 * back. guardado() reports whether the fields still match what was last read or written, so it is
 * checked before and after guardar().
 */
package dev.welvezo.mapa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.welvezo.Cliente;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OpcionesGrabacionTest {

    @TempDir
    Path juego;

    @Test
    void seLeeUnaVezConElTopeDeSegundosYSeGuardaDeVuelta() throws Exception {
        // The options file lives under the game folder given here, so the client starts before the
        // file is written.
        Cliente.arrancar(juego);
        Path config = juego.resolve("config/welvezo2-grabacion.json");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "{\"radio_detalle\":64,\"limitar_tiempo\":true,\"segundos_limite\":99999999}");

        OpcionesGrabacion.asegurarLeido();
        assertEquals(64, OpcionesGrabacion.radioDetalle);
        // 99999999 is above SEGUNDOS_MAX, so the stored limit is the cap; with limitar_tiempo
        // true, duracionMaxima reports that same capped value.
        assertEquals(OpcionesGrabacion.SEGUNDOS_MAX, OpcionesGrabacion.segundosLimite);
        assertEquals(OpcionesGrabacion.SEGUNDOS_MAX, OpcionesGrabacion.duracionMaxima());
        assertTrue(OpcionesGrabacion.guardado());

        // A second read does not look at the file again.
        Files.writeString(config, "{\"radio_detalle\":8}");
        OpcionesGrabacion.asegurarLeido();
        assertEquals(64, OpcionesGrabacion.radioDetalle);

        // Changing a static field by hand makes guardado() false until guardar() rewrites the
        // file. The rewritten file still carries radio_detalle 64 from the first read, not the 8
        // written afterwards.
        OpcionesGrabacion.segundosLimite = 3;
        assertFalse(OpcionesGrabacion.guardado());
        assertNull(OpcionesGrabacion.guardar());
        JsonObject o = JsonParser.parseString(Files.readString(config)).getAsJsonObject();
        assertEquals(3, o.get("segundos_limite").getAsInt());
        assertEquals(64, o.get("radio_detalle").getAsInt());
        assertTrue(OpcionesGrabacion.guardado());
    }
}
