/*
 * Records a J scene with the Distant Horizons client and checks that the chat announces it. It
 * also checks that mundo.glb holds more than ten textured DH tiles and that every lod_dh_textura
 * material samples the image named atlas_dh. Nodes are found by the name prefix lod_dh_ and the
 * suffix _textura, and images, textures and materials are matched through their glTF indices.
 */
package dev.welvezo.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import dev.welvezo.Cliente;
import dev.welvezo.LeerGlb;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TomaDhTest {

    @TempDir
    Path juego;

    @Test
    void conDistantHorizonsLaEscenaLlevaSusTilesTexturadosYSuAtlas() throws Exception {
        // Thirty ticks of recording, then J ends it and Exportar writes the scene; 300 ticks leave
        // time for the export.
        String salida = Cliente.arrancarConDh(juego).jugar("play", "tick 1", "key J", "tick 30", "key J", "tick 5",
                "button Exportar", "tick 300");
        assertTrue(salida.contains("[chat] [WelveZo] Grabando escena (J para terminar) \u00b7 detalle 32 bloques"
                + " \u00b7 con Distant Horizons \u00b7 sin limite de tiempo"), salida);
        assertTrue(salida.contains("[chat] Escena grabada: "), salida);

        Path escena;
        try (var l = Files.list(juego.resolve("welvezo-exports/escenas"))) {
            escena = l.filter(Files::isDirectory).findFirst().orElseThrow();
        }
        // Only the JSON part of the glb is inspected here.
        JsonObject j = LeerGlb.json(escena.resolve("mundo.glb"));
        List<String> tiles = new ArrayList<>();
        for (JsonElement n : j.getAsJsonArray("nodes")) {
            if (n.getAsJsonObject().has("name") && n.getAsJsonObject().get("name").getAsString().startsWith("lod_dh_"))
                tiles.add(n.getAsJsonObject().get("name").getAsString());
        }
        assertTrue(tiles.stream().filter(t -> t.endsWith("_textura")).count() > 10, tiles.toString());
        // El material de esos tiles lee el atlas de DH, guardado como imagen del .glb.
        int atlas = -1;
        // Keeps the index of the last image named atlas_dh; atlas stays -1 if there is none.
        for (int i = 0; i < j.getAsJsonArray("images").size(); i++)
            if ("atlas_dh".equals(j.getAsJsonArray("images").get(i).getAsJsonObject().get("name").getAsString())) atlas = i;
        assertTrue(atlas >= 0);
        for (JsonElement m : j.getAsJsonArray("materials")) {
            JsonObject o = m.getAsJsonObject();
            if (o.get("name").getAsString().startsWith("lod_dh_textura")) {
                // Follows material to texture index, then texture to image source, which must be
                // the atlas.
                int tex = o.getAsJsonObject("pbrMetallicRoughness").getAsJsonObject("baseColorTexture").get("index").getAsInt();
                assertEquals(atlas, j.getAsJsonArray("textures").get(tex).getAsJsonObject().get("source").getAsInt());
            }
        }
    }
}
