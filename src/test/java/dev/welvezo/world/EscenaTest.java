/*
 * Runs scene captures end to end in one shared game, started once with a cow and a sheep near the
 * player. Five ordered tests each record or take a snapshot, choose mobs, export, and inspect the
 * scene folder, its escena.json manifest, GLB files and .mcscene zip. Order matters because state
 * carries over. The support message appears only on the first export of the game, and the summoned
 * mobs stay for later tests. The helpers cut the client's growing output down to each step's own
 * lines, tick until an export ends, and record what the open screen draws.
 */
package dev.welvezo.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.welvezo.Cliente;
import dev.welvezo.LeerGlb;
import dev.welvezo.mapa.PantallaElegirMobs;
import dev.welvezo.mapa.PantallaExportando;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipFile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.animal.Cow;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** Las tomas de escena de punta a punta, en un mismo juego con una vaca y una oveja cerca del jugador. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class EscenaTest {

    @TempDir
    static Path juego;
    static Cliente cliente;
    static Minecraft mc;

    @BeforeAll
    static void arrancar() throws Exception {
        cliente = Cliente.arrancar(juego);
        // Cow 4 blocks along +x, sheep 5 blocks along +z.
        cliente.jugar("play", "chat /summon cow ~4 ~ ~", "chat /summon sheep ~ ~ ~5", "tick 1");
        mc = Minecraft.getInstance();
    }

    @Test
    @Order(1)
    void jGrabaLaEscenaYLaExportaConElApoyoLaPrimeraVez() throws Exception {
        // Twenty ticks on each side of the /tp give about 2 s of recording at 20 ticks per second.
        // The /setblock changes one section during the take.
        String s = jugar("key J", "tick 20", "chat /setblock ~2 ~ ~2 stone", "chat /tp ~3 ~ ~", "tick 20", "key J", "tick 1");
        assertTrue(s.contains("[chat] [WelveZo] Grabando escena (J para terminar) \u00b7 detalle 32 bloques \u00b7 sin limite de tiempo"), s);
        assertInstanceOf(PantallaElegirMobs.class, mc.screen);
        String elegir = dibujado();
        for (String t : List.of("Jugadores (1 de 1)", "Cow (1 de 1)", "Sheep (1 de 1)", "Exportar 3 mobs de 3")) {
            assertTrue(elegir.contains(t), elegir);
        }
        jugar("button Exportar", "tick 2");
        assertInstanceOf(PantallaExportando.class, mc.screen);
        String exportando = dibujado();
        // The stage label must match "Etapa n de 10", and the progress bar must already be wider
        // than zero.
        assertTrue(Pattern.compile("Etapa \\d+ de 10: \\S+").matcher(exportando).find(), exportando);
        assertTrue(Pattern.compile("\\[barra [1-9]\\d*]").matcher(exportando).find(), exportando);

        s = hastaTerminar();
        assertTrue(s.contains(".mcscene\n[chat] WelveZo: si te sirvio, podes apoyar el proyecto\n"
                + "[chat] [YouTube]  [Ko-fi]  [no mostrar mas]\n"), s);
        Path dir = escena(s);
        JsonObject m = manifiesto(dir);
        // 40 ticks / 20 per second = 2 s.
        assertEquals(2f, m.get("duracion").getAsFloat(), 0.1f);
        assertEquals(new JsonArray(), m.get("pausas"));
        assertEquals("[[0.0,\"SUPERFICIE\"]]", m.get("zonas").toString());
        JsonArray cam = m.getAsJsonArray("camara");
        // Camera value 1 goes from 0.5 to 3.5, the +3 of the /tp.
        assertEquals(0.5f, cam.get(0).getAsJsonArray().get(1).getAsFloat(), 1e-3f);
        assertEquals(3.5f, cam.get(cam.size() - 1).getAsJsonArray().get(1).getAsFloat(), 1e-3f); // el /tp
        assertEquals(List.of("minecraft:player", "minecraft:cow", "minecraft:sheep"), tipos(m));
        for (JsonElement e : m.getAsJsonArray("entidades")) {
            JsonObject glb = LeerGlb.json(dir.resolve(e.getAsJsonObject().get("archivo").getAsString()));
            assertFalse(glb.getAsJsonArray("animations").isEmpty(), e.toString());
        }

        // El mundo: la seccion del /setblock trae dos versiones, las demas una; y el terreno lejano.
        List<String> nodos = new ArrayList<>();
        LeerGlb.json(dir.resolve("mundo.glb")).getAsJsonArray("nodes")
                .forEach(n -> nodos.add(n.getAsJsonObject().get("name").getAsString()));
        // Node names carry the section and its version. Only the section changed by /setblock gets
        // a v1, and none gets a v2.
        assertTrue(nodos.containsAll(List.of("seccion_0_-4_0_v0", "seccion_0_-4_0_v1", "seccion_1_-4_1_v0")), nodos.toString());
        assertEquals(1, nodos.stream().filter(n -> n.matches("seccion_.*_v1")).count(), nodos.toString());
        assertFalse(nodos.stream().anyMatch(n -> n.matches("seccion_.*_v2")), nodos.toString());
        assertTrue(nodos.stream().anyMatch(n -> n.startsWith("lod_")), nodos.toString());
        assertEquals("region", m.get("foto").getAsString());
        try (Stream<Path> r = Files.list(dir.resolve("region"))) {
            assertTrue(r.anyMatch(p -> p.toString().endsWith(".mca")));
        }
        // The zip sits next to the scene folder, under the same name with .mcscene added.
        try (ZipFile zip = new ZipFile(dir.resolveSibling(dir.getFileName() + ".mcscene").toFile())) {
            for (String e : List.of("escena.json", "mundo.glb", "entidades/cow_2.glb", "movimiento.move")) {
                assertTrue(zip.getEntry(e) != null, e);
            }
        }
        // The export leaves no temporary GLB files behind.
        assertEquals(List.of(), temporalesGlb());
    }

    @Test
    @Order(2)
    void elegirMobsDejaAfueraLoDestildadoYPideConfirmarSiFaltaMasDeLaMitad() throws Exception {
        // La oveja es la tercera fila de la lista: clic en su casilla de tipo.
        jugar("key J", "tick 20", "key J", "tick 1", "click 300 78");
        String elegir = dibujado();
        assertTrue(elegir.contains("Sheep (0 de 1)") && elegir.contains("Exportar 2 mobs de 3"), elegir);
        // Solo jugadores also drops the cow, leaving two of three out. More than half left out
        // makes Exportar ask again instead of exporting.
        jugar("button Solo jugadores", "button Exportar");
        assertInstanceOf(PantallaElegirMobs.class, mc.screen);
        elegir = dibujado();
        for (String t : List.of("Jugadores (1 de 1)", "Cow (0 de 1)", "Sheep (0 de 1)", "Quedan afuera 2 de 3: clic otra vez para exportar")) {
            assertTrue(elegir.contains(t), elegir);
        }
        jugar("button Todos", "click 300 78", "tick 1", "button Exportar"); // el tick redibuja la etiqueta del boton
        assertInstanceOf(PantallaExportando.class, mc.screen);
        String s = hastaTerminar();
        // A second export in the same game shows no support message.
        assertFalse(s.contains("apoyar"), s); // solo la primera vez en el juego
        Path dir = escena(s);
        JsonObject m = manifiesto(dir);
        assertEquals(List.of("minecraft:player", "minecraft:cow"), tipos(m));
        assertEquals(1, m.getAsJsonArray("entidades_excluidas").size());
        try (Stream<Path> e = Files.list(dir.resolve("entidades"))) {
            assertFalse(e.anyMatch(p -> p.getFileName().toString().startsWith("sheep")));
        }
    }

    @Test
    @Order(3)
    void unInstanteDelMundoSinMobsOConLaVacaMirada() throws Exception {
        // The second press comes while the snapshot is still exporting and is refused.
        String s = jugar("key key.welvezo2.exportar_mundo", "tick 5", "key key.welvezo2.exportar_mundo", "tick 1");
        assertTrue(s.contains("[chat] [WelveZo] WelveZo: exportando el mundo, sin mobs"), s);
        assertTrue(s.contains("[chat] [WelveZo] WelveZo: ya hay una toma o una exportacion en curso"), s);
        JsonObject m = manifiesto(escena(hastaTerminar()));
        assertEquals(1f, m.get("duracion").getAsFloat(), 0.06f);
        assertEquals(List.of(), tipos(m));

        Entity vaca = mc.level.entidades().stream().filter(e -> e instanceof Cow).findFirst().orElseThrow();
        // Locale.ROOT keeps a decimal point in the look coordinates; aiming 0.7 above the cow's
        // feet picks it as the looked-at mob.
        s = jugar(String.format(Locale.ROOT, "look %.3f %.3f %.3f", vaca.getX(), vaca.getY() + 0.7, vaca.getZ()),
                "key key.welvezo2.exportar_mundo_mob", "tick 1");
        assertTrue(s.contains("[chat] [WelveZo] WelveZo: exportando el mundo con Cow"), s);
        m = manifiesto(escena(hastaTerminar()));
        assertEquals(List.of("minecraft:cow"), tipos(m));
        assertEquals(vaca.getUUID().toString(), m.getAsJsonArray("entidades").get(0).getAsJsonObject().get("uuid").getAsString());
    }

    @Test
    @Order(4)
    void soloElMundoDejaElCarritoYNadaVivoNiTirado() throws Exception {
        // Of all these summons, the expected manifest keeps only the minecart.
        jugar("chat /summon minecart ~ ~ ~-4", "chat /summon item ~-3 ~ ~", "chat /summon experience_orb ~ ~ ~-3",
                "chat /summon arrow ~2 ~ ~-2", "chat /summon zombie ~-4 ~ ~-4", "tick 1");
        String s = jugar("key key.welvezo2.grabar_mundo", "tick 20", "key key.welvezo2.grabar_mundo", "tick 1");
        assertTrue(s.contains("[chat] [WelveZo] Grabando solo el mundo, sin mobs ni jugadores (la misma tecla o J para terminar)"), s);
        // With no mobs to choose from, the selection screen is skipped.
        assertInstanceOf(PantallaExportando.class, mc.screen); // sin nada que elegir
        assertEquals(List.of("minecraft:minecart"), tipos(manifiesto(escena(hastaTerminar()))));
    }

    @Test
    @Order(5)
    void cancelarEnLaPantallaDeExportarNoDejaNada() throws Exception {
        // Folder names before the take, to show that cancelling adds none.
        List<String> antes = escenas();
        jugar("key J", "tick 20", "key J", "tick 1", "button Exportar", "tick 1", "button Cancelar exportacion");
        assertTrue(dibujado().contains("Seguro? Se pierde la toma: clic otra vez"));
        // The first click on Cancelar only asks for confirmation; the second click cancels.
        String s = jugar("button Seguro", "tick 1");
        assertTrue(s.contains("[chat] WelveZo: exportacion cancelada, no se guardo nada"), s);
        assertNull(mc.screen);
        assertEquals(antes, escenas());
        assertEquals(List.of(), temporalesGlb());
    }

    /** Juega las lineas y devuelve solo lo que salio con ellas. */
    private static String jugar(String... lineas) {
        // jugar() with no lines returns the full output so far, and its length marks where this
        // step's output starts.
        int antes = cliente.jugar().length();
        return cliente.jugar(lineas).substring(antes);
    }

    /** Avanza de a 5 ticks hasta que la exportacion termina o se cancela. */
    private static String hastaTerminar() {
        StringBuilder s = new StringBuilder();
        // At most 80 rounds of 5 ticks, which is 400 ticks. The loop stops once a finished, failed
        // or cancelled message appears anywhere in the text gathered so far.
        for (int i = 0; i < 80 && !s.toString().matches("(?s).*\\[chat] (Escena grabada|Fallo|WelveZo: exportacion cancelada).*"); i++) {
            s.append(jugar("tick 5"));
        }
        return s.toString();
    }

    private static Path escena(String salida) {
        // Group 1 is the scene folder, which is the zip path without its extension.
        Matcher m = Pattern.compile("\\[chat] Escena grabada: (.*)\\.mcscene").matcher(salida);
        assertTrue(m.find(), salida);
        return Path.of(m.group(1));
    }

    private static JsonObject manifiesto(Path dir) throws Exception {
        return JsonParser.parseString(Files.readString(dir.resolve("escena.json"))).getAsJsonObject();
    }

    private static List<String> tipos(JsonObject m) {
        List<String> out = new ArrayList<>();
        m.getAsJsonArray("entidades").forEach(e -> out.add(e.getAsJsonObject().get("tipo").getAsString()));
        return out;
    }

    private static List<String> escenas() throws Exception {
        try (Stream<Path> s = Files.list(juego.resolve("welvezo-exports/escenas"))) {
            // Sorting makes the before and after lists comparable whatever the listing order.
            return s.map(p -> p.getFileName().toString()).sorted().toList();
        }
    }

    private static List<Path> temporalesGlb() throws Exception {
        // GLB temporary files start with "welvezo-glb-"; any other file in tmp is ignored.
        try (Stream<Path> s = Files.list(juego.resolve("welvezo-exports/tmp"))) {
            return s.filter(p -> p.getFileName().toString().startsWith("welvezo-glb-")).toList();
        }
    }

    /** Los textos que dibuja la pantalla abierta, una linea cada uno, y el largo de su barra de avance. */
    private static String dibujado() {
        StringBuilder sb = new StringBuilder();
        // A GuiGraphics subclass logs every string drawn, plus the width of each fill in the bar
        // colour. The screen renders with the mouse off-screen at -1, -1.
        mc.screen.render(new GuiGraphics(mc.ventanaAncho, mc.ventanaAlto) {
            @Override
            public int drawString(Font font, String texto, int x, int y, int color, boolean sombra) {
                sb.append(texto).append('\n');
                return super.drawString(font, texto, x, y, color, sombra);
            }

            @Override
            public void fill(int x0, int y0, int x1, int y1, int argb) {
                if (argb == 0xFF55AAFF) sb.append("[barra ").append(x1 - x0).append("]\n");
                super.fill(x0, y0, x1, y1, argb);
            }
        }, -1, -1, 0f);
        return sb.toString();
    }
}
