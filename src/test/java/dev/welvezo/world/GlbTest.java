/*
 * Builds a Glb in memory with one noise texture, three textured quads and a node, streams it out
 * block by block, then parses the bytes back as binary glTF. It checks the header, chunk lengths,
 * 4-byte alignment of views, accessor bounds, the min and max of one position accessor, and that
 * the image comes back unchanged. Glb.carpetaTemporal points at a folder that does not exist yet
 * and is restored afterwards. Exactly one welvezo-glb-*.bin temp file must exist while building,
 * and none after cerrar.
 */
package dev.welvezo.world;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Random;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.*;

class GlbTest {

    @TempDir
    Path dir;

    /**
     * Counts the files whose names match the temp BIN pattern; Files.list needs the folder to
     * exist.
     */
    private long temporales(Path carpeta) throws Exception {
        try (Stream<Path> s = Files.list(carpeta)) {
            return s.filter(p -> p.getFileName().toString().matches("welvezo-glb-.*\\.bin")).count();
        }
    }

    @Test
    void escribeUnGlbCoherenteDeAPocoYBorraElTemporal() throws Exception {
        Path tmp = dir.resolve("tmp"); // aún no existe, como welvezo-exports/tmp
        Path antes = Glb.carpetaTemporal;
        // The field is static, so it is restored in finally to keep other tests unaffected.
        Glb.carpetaTemporal = tmp;
        try {
            Glb glb = new Glb();
            // Una textura de ruido de unos 250 KB, para que la copia lleve varios pasos.
            Random r = new Random(7);
            BufferedImage img = new BufferedImage(250, 256, BufferedImage.TYPE_INT_ARGB);
            for (int y = 0; y < 256; y++) for (int x = 0; x < 250; x++) img.setRGB(x, y, r.nextInt());
            ByteArrayOutputStream pngOut = new ByteArrayOutputStream();
            ImageIO.write(img, "png", pngOut);
            byte[] png = pngOut.toByteArray();
            // The PNG length must not be a multiple of 4, so the writer has to pad after it; with
            // seed 7 this is asserted, not assumed.
            assertNotEquals(0, png.length % 4, "tras la imagen hace falta relleno");
            // png returns the image index: 0 here and 1 for the second copy below.
            assertEquals(0, glb.png(png, "ruido"));
            for (int m = 0; m < 3; m++) {
                // There are four vertices per quad, and m widens the y and z spread: quad m=2
                // spans y 0..3 and z -2..2, which the min and max check reads later.
                float[] pos = {0, 0, 0, 1, 0, m, 1, 1 + m, 0, 0, 1, -m};
                JsonObject attrs = new JsonObject();
                // 34962 is the glTF ARRAY_BUFFER target for vertex data; only POSITION passes
                // true, and a POSITION accessor is the one checked for min and max.
                attrs.addProperty("POSITION", glb.floats(pos, 3, true, 34962));
                attrs.addProperty("TEXCOORD_0", glb.floats(new float[8], 2, false, 34962));
                JsonObject prim = new JsonObject();
                prim.add("attributes", attrs);
                prim.addProperty("indices", glb.indices(new int[]{0, 1, 2, 0, 2, 3}));
                glb.meshes.add(prim);
            }
            // La misma textura al final: el BIN termina con relleno.
            assertEquals(1, glb.png(png, "ruido_otra_vez"));
            JsonObject nodo = new JsonObject();
            nodo.addProperty("mesh", 0);
            glb.nodes.add(nodo);
            // Everything added so far sits in a single temp BIN file before any output starts.
            assertEquals(1, temporales(tmp));

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            glb.empezarEscritura(out);
            // copiarBloque returns true on the last block, and pasos counts every call, so more
            // than two means the payload was split.
            int pasos = 1;
            while (!glb.copiarBloque(0)) pasos++;
            assertTrue(pasos > 2, "se copió en " + pasos + " pasos");
            assertEquals(1f, glb.fraccionCopiada());

            ByteBuffer bb = ByteBuffer.wrap(out.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
            // glTF header: the magic "glTF", version 2, then the total length, each as a
            // little-endian uint32.
            assertEquals(0x46546C67, bb.getInt());
            assertEquals(2, bb.getInt());
            assertEquals(out.size(), bb.getInt());
            int largoJson = bb.getInt();
            // JSON chunk type; the chunk length must be padded to 4 bytes.
            assertEquals(0x4E4F534A, bb.getInt());
            assertEquals(0, largoJson % 4);
            byte[] json = new byte[largoJson];
            bb.get(json);
            JsonObject root = JsonParser.parseString(new String(json, StandardCharsets.UTF_8)).getAsJsonObject();
            int largoBin = bb.getInt();
            // BIN chunk type; buffer 0's byteLength must equal this chunk length, so the padding
            // counts in both.
            assertEquals(0x004E4942, bb.getInt());
            assertEquals(0, largoBin % 4);
            // A 12-byte header plus two 8-byte chunk headers: no bytes follow the BIN chunk.
            assertEquals(out.size(), 12 + 8 + largoJson + 8 + largoBin);
            assertEquals(largoBin, root.getAsJsonArray("buffers").get(0).getAsJsonObject().get("byteLength").getAsInt());
            byte[] bin = Arrays.copyOfRange(out.toByteArray(), bb.position(), out.size());

            var vistas = root.getAsJsonArray("bufferViews");
            for (JsonElement e : vistas) {
                JsonObject v = e.getAsJsonObject();
                int off = v.get("byteOffset").getAsInt();
                assertEquals(0, off % 4);
                assertTrue(off + v.get("byteLength").getAsInt() <= largoBin);
            }
            for (JsonElement e : root.getAsJsonArray("accessors")) {
                JsonObject a = e.getAsJsonObject();
                // Component count is 1 for SCALAR, otherwise the digit after "VEC"; 4 bytes per
                // component fits floats and 32-bit indices.
                int comps = a.get("type").getAsString().equals("SCALAR") ? 1 : a.get("type").getAsString().charAt(3) - '0';
                int largoVista = vistas.get(a.get("bufferView").getAsInt()).getAsJsonObject().get("byteLength").getAsInt();
                assertTrue(a.get("count").getAsInt() * comps * 4 <= largoVista);
            }
            // Each quad adds position, texcoord and index accessors in that order, so accessor 6
            // is the POSITION of quad m=2: {0,0,0, 1,0,2, 1,3,0, 0,1,-2} gives min 0,0,-2 and max
            // 1,3,2.
            JsonObject pos2 = root.getAsJsonArray("accessors").get(6).getAsJsonObject();
            assertEquals("[0.0,0.0,-2.0]", pos2.get("min").toString());
            assertEquals("[1.0,3.0,2.0]", pos2.get("max").toString());
            // La imagen vuelve intacta desde el BIN.
            JsonObject vistaImg = vistas.get(root.getAsJsonArray("images").get(0).getAsJsonObject()
                    .get("bufferView").getAsInt()).getAsJsonObject();
            int off = vistaImg.get("byteOffset").getAsInt();
            assertArrayEquals(png, Arrays.copyOfRange(bin, off, off + vistaImg.get("byteLength").getAsInt()));
            assertEquals(0, root.getAsJsonArray("textures").get(0).getAsJsonObject().get("source").getAsInt());

            // cerrar deletes the temp BIN; the second call checks that closing twice does not
            // throw.
            glb.cerrar();
            assertEquals(0, temporales(tmp));
            glb.cerrar();
        } finally {
            Glb.carpetaTemporal = antes;
        }
    }
}
