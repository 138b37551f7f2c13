/*
 * Drives the mod's key actions through the test client and checks both the chat lines they print
 * and the .glb files they write. G exports one pose of the mob under the crosshair, and a separate
 * mod key exports the player. H records five seconds of animation. comprobar validates each file
 * through LeerGlb and compares its joint and vertex counts with what the chat reported.
 */
package dev.welvezo.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import dev.welvezo.Cliente;
import dev.welvezo.LeerGlb;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TeclasTest {

    @TempDir
    Path juego;

    /**
     * Keeps only chat lines, drops the game's own summon and setblock feedback, and strips the
     * 7-character "[chat] " prefix.
     */
    private static List<String> chat(String salida) {
        return salida.lines().filter(l -> l.startsWith("[chat] ") && !l.startsWith("[chat] Summoned")
                && !l.startsWith("[chat] Changed")).map(l -> l.substring(7)).toList();
    }

    /** El .glb se sostiene, tiene los huesos y vertices que dijo el chat y la textura queda al lado. */
    private static JsonObject comprobar(Path glb, String textura, int huesos, int vertices) throws Exception {
        JsonObject j = LeerGlb.json(glb);
        // The bone count is the joint list length of the first skin.
        assertEquals(huesos, j.getAsJsonArray("skins").get(0).getAsJsonObject().getAsJsonArray("joints").size());
        int v = 0;
        for (JsonElement m : j.getAsJsonArray("meshes")) {
            for (JsonElement p : m.getAsJsonObject().getAsJsonArray("primitives")) {
                int pos = p.getAsJsonObject().getAsJsonObject("attributes").get("POSITION").getAsInt();
                // Vertices are summed over every primitive of every mesh through its POSITION
                // accessor count, so a mesh split into several primitives adds up all of them.
                v += j.getAsJsonArray("accessors").get(pos).getAsJsonObject().get("count").getAsInt();
            }
        }
        assertEquals(vertices, v);
        // The texture must be a readable image next to the .glb. ImageIO.read returns null for an
        // unrecognised format, which fails here.
        assertNotNull(ImageIO.read(glb.resolveSibling(textura).toFile()), textura);
        return j;
    }

    @Test
    void gExportaElMobMiradoYElJugadorSuPropioRig() throws Exception {
        // Expected outcomes in order: the walled cow gives no mob, the cow after the wall is
        // removed is exported, then the zombie. Looking up at y 100 finds no mob. The item is
        // refused. The last key exports the player.
        String salida = Cliente.arrancar(juego).jugar("play",
                // Una vaca detras de una pared de dos bloques no se elige; sin la pared, si.
                "chat /setblock 2 -60 0 minecraft:stone", "chat /setblock 2 -59 0 minecraft:stone",
                "chat /summon minecraft:cow ~4 ~ ~", "look 4.5 -59.5 0.5", "key G", "tick 1",
                "chat /setblock 2 -60 0 minecraft:air", "chat /setblock 2 -59 0 minecraft:air",
                "look 4.5 -59.5 0.5", "key G", "tick 1",
                "chat /summon minecraft:zombie ~ ~ ~4", "look 0.5 -59 4.5", "key G", "tick 1",
                "look 0.5 100 0.5", "key G", "tick 1",
                "chat /summon minecraft:item ~-3 ~ ~", "look -2.5 -59.9 0.5", "key G", "tick 1",
                "key key.welvezo2.exportar_jugador", "tick 1");
        // Each successful export prints an "exportando" line followed by a "listo" line with its
        // counts, so five actions yield nine lines.
        assertEquals(List.of(
                "[WelveZo] WelveZo: no hay ningun mob en la mira",
                "[WelveZo] WelveZo: exportando Cow...",
                "[WelveZo] WelveZo: listo -> cow_1.glb (7 huesos, 192 vertices, 1 pasadas, 1 texturas)",
                "[WelveZo] WelveZo: exportando Zombie...",
                "[WelveZo] WelveZo: listo -> zombie_1.glb (8 huesos, 168 vertices, 1 pasadas, 1 texturas)",
                "[WelveZo] WelveZo: no hay ningun mob en la mira",
                "[WelveZo] WelveZo: Item no es un mob que se pueda exportar",
                "[WelveZo] WelveZo: exportando Dev...",
                "[WelveZo] WelveZo: listo -> player_1.glb (8 huesos, 168 vertices, 1 pasadas, 1 texturas)"),
                chat(salida), salida);
        Path mc = juego.resolve("welvezo-exports/minecraft");
        // Nodes 1 to 6 are checked by name against the cow's model parts; the seventh joint is
        // outside that sublist.
        JsonObject vaca = comprobar(mc.resolve("cow/cow_1/cow_1.glb"), "cow.png", 7, 192);
        // Los huesos llevan el nombre de las piezas del modelo, que MixinModelPart anuncia en el juego tejido.
        assertEquals(List.of("head", "body", "rightHindLeg", "leftHindLeg", "rightFrontLeg", "leftFrontLeg"),
                vaca.getAsJsonArray("nodes").asList().subList(1, 7).stream()
                        .map(n -> n.getAsJsonObject().get("name").getAsString()).toList());
        comprobar(mc.resolve("zombie/zombie_1/zombie_1.glb"), "zombie.png", 8, 168);
        // The player export uses steve.png and has the same 8 bones and 168 vertices as the
        // zombie.
        comprobar(mc.resolve("player/player_1/player_1.glb"), "steve.png", 8, 168);
    }

    @Test
    void hGrabaCincoSegundosDeLaVacaQueCaminaYUnaSegundaHSeDescarta() throws Exception {
        Cliente cliente = Cliente.arrancar(juego);
        // The first animation take of a cow goes to cow_anim_1.
        Path anim = juego.resolve("welvezo-exports/minecraft/cow/cow_anim_1/cow_anim_1.glb");
        // Un cuadro por tick desde el de la tecla: t = 0 .. 4.95 en los primeros 100 ticks, 5 s en el 101.
        String salida = cliente.jugar("play", "chat /summon minecraft:cow ~4 ~ ~", "look 4.5 -59.5 0.5",
                "key H", "tick 50", "key H", "tick 50");
        // After 100 ticks the take has frames for t = 0 to 4.95 only, so nothing is written yet
        // and the second H has not started a take of its own.
        assertFalse(Files.exists(anim.getParent()), salida);
        // The 101st tick adds the frame at 5 s. The extra 20 ticks give the export time to appear
        // before the checks.
        salida = cliente.jugar("tick 1", "tick 20");
        assertEquals(List.of("[WelveZo] WelveZo: grabando 5 s de Cow", "WelveZo: 1 animaciones exportadas"),
                chat(salida), salida);
        // The discarded second H leaves no cow_anim_2 folder.
        assertFalse(Files.exists(juego.resolve("welvezo-exports/minecraft/cow/cow_anim_2")));

        JsonObject j = comprobar(anim, "cow.png", 7, 192);
        JsonObject clip = j.getAsJsonArray("animations").get(0).getAsJsonObject();
        int maxClaves = 0;
        for (JsonElement s : clip.getAsJsonArray("samplers")) {
            JsonObject tiempos = j.getAsJsonArray("accessors")
                    .get(s.getAsJsonObject().get("input").getAsInt()).getAsJsonObject();
            assertEquals(0f, tiempos.getAsJsonArray("min").get(0).getAsFloat());
            // Every sampler's time input spans 0 to 5 s, within 1e-4.
            assertEquals(5f, tiempos.getAsJsonArray("max").get(0).getAsFloat(), 1e-4f);
            maxClaves = Math.max(maxClaves, tiempos.get("count").getAsInt());
        }
        // Las patas se mueven en casi cada cuadro de los 101 (el reductor quita solo las claves que sobran).
        assertTrue(maxClaves > 50 && maxClaves <= 101, "claves " + maxClaves);
        assertTrue(clip.getAsJsonArray("channels").toString().contains("\"translation\""), "la vaca camina");
        // Las cuatro patas giran; el cuerpo, que nunca se mueve respecto de la raiz, no lleva canal.
        java.util.Set<Integer> giran = new java.util.HashSet<>();
        for (JsonElement c : clip.getAsJsonArray("channels")) {
            JsonObject t = c.getAsJsonObject().getAsJsonObject("target");
            if (t.get("path").getAsString().equals("rotation")) giran.add(t.get("node").getAsInt());
        }
        // At least the four legs rotate. Fewer than the cow's 7 joints do, because the body
        // carries no channel.
        assertTrue(giran.size() >= 4 && giran.size() < 7, "huesos que giran: " + giran);
        // An empty pose track given one time value and a null third argument is rejected with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class,
                () -> new dev.welvezo.export.GlbExporter(true).animation(new dev.welvezo.model.PistaPose(), new float[1], null));
    }
}
