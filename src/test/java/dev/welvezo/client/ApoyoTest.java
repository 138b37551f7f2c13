/*
 * Uses the mod's chat command to switch a support message off and on, and checks both the chat
 * reply and the JSON config file it saves. One client runs the steps in turn, and the config is
 * read again from disk after each step, so each check sees what was persisted.
 */
package dev.welvezo.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;

import dev.welvezo.Cliente;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ApoyoTest {

    @TempDir
    Path juego;

    @Test
    void supportOffYOnGuardanLaEleccionYUnArgumentoRaroSeRechaza() throws Exception {
        Cliente c = Cliente.arrancar(juego);
        Path config = juego.resolve("config/welvezo2-apoyo.json");

        String salida = c.jugar("chat /welvezo support off");
        assertTrue(salida.contains("[chat] WelveZo: mensaje de apoyo apagado"), salida);
        assertTrue(JsonParser.parseString(Files.readString(config)).getAsJsonObject().get("ocultar").getAsBoolean());

        salida = c.jugar("chat /welvezo support on");
        assertTrue(salida.contains("[chat] WelveZo: mensaje de apoyo prendido"), salida);
        assertFalse(JsonParser.parseString(Files.readString(config)).getAsJsonObject().get("ocultar").getAsBoolean());

        // jugar returns everything printed since startup, so these checks also see earlier lines.
        // The bad argument is recognised by the command parser's error and its position marker.
        salida = c.jugar("chat /welvezo support maybe");
        assertTrue(salida.contains("[chat] Incorrect argument for command"), salida);
        assertTrue(salida.contains("support maybe<--[HERE]"), salida);
    }
}
