package dev.welvezo;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import net.minecraft.client.main.Main;

/** Arranca el cliente de prueba con el mod cargado, en una carpeta de juego propia, y juega comandos tipeados. */
public final class Cliente {

    private final ByteArrayOutputStream salida = new ByteArrayOutputStream();
    private final Main main;

    private Cliente(Path carpeta, boolean dh) throws Exception {
        PrintStream antes = System.out;
        System.setOut(new PrintStream(salida, true, StandardCharsets.UTF_8));
        try {
            main = Main.start(carpeta, dh);
        } finally {
            System.setOut(antes);
        }
    }

    public static Cliente arrancar(Path carpeta) throws Exception {
        return new Cliente(carpeta, false);
    }

    public static Cliente arrancarConDh(Path carpeta) throws Exception {
        return new Cliente(carpeta, true);
    }

    /** Juega cada linea como la tipearia el jugador y devuelve lo que salio desde el arranque. */
    public String jugar(String... lineas) {
        PrintStream antes = System.out;
        System.setOut(new PrintStream(salida, true, StandardCharsets.UTF_8));
        try {
            for (String l : lineas) {
                main.run(l);
            }
        } finally {
            System.setOut(antes);
        }
        return salida.toString(StandardCharsets.UTF_8);
    }
}
