/*
 * Parses the JSON chunk of a binary glTF file and asserts that the container holds together, for
 * tests that go on to inspect the JSON. It reads the 12-byte header, the JSON chunk and the BIN
 * chunk in order from a little-endian buffer. It then checks that every buffer view and every
 * accessor fits inside the binary data.
 */
package dev.welvezo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

/** Lee el JSON de un .glb, comprobando que el archivo se sostiene: encabezado, trozos, vistas y accesores dentro del BIN. */
public final class LeerGlb {

    /**
     * Components per element for each accessor type, e.g. VEC3 gives 3. A type not listed makes
     * get return null, and the multiplication then throws.
     */
    private static final Map<String, Integer> COMPONENTES = Map.of("SCALAR", 1, "VEC2", 2, "VEC3", 3, "VEC4", 4, "MAT4", 16);
    /**
     * Bytes per component, keyed by glTF componentType code.
     */
    private static final Map<Integer, Integer> BYTES = Map.of(5121, 1, 5123, 2, 5125, 4, 5126, 4);

    private LeerGlb() {}

    public static JsonObject json(Path archivo) throws Exception {
        ByteBuffer bb = ByteBuffer.wrap(Files.readAllBytes(archivo)).order(ByteOrder.LITTLE_ENDIAN);
        // The reads must stay in file order: magic, version, total length, then each chunk's
        // length before its type.
        assertEquals(0x46546C67, bb.getInt(), "glTF");
        assertEquals(2, bb.getInt());
        // The declared total length must equal the size of the file read.
        assertEquals(bb.capacity(), bb.getInt(), "largo total");
        // The JSON chunk's length comes first, so it sizes the array before the chunk type is
        // checked.
        byte[] texto = new byte[bb.getInt()];
        assertEquals(0x4E4F534A, bb.getInt(), "JSON");
        bb.get(texto);
        JsonObject raiz = JsonParser.parseString(new String(texto, StandardCharsets.UTF_8)).getAsJsonObject();
        int largoBin = bb.getInt();
        assertEquals(0x004E4942, bb.getInt(), "BIN");
        // The BIN chunk must run exactly to the end of the file.
        assertEquals(bb.remaining(), largoBin);
        assertEquals(largoBin, raiz.getAsJsonArray("buffers").get(0).getAsJsonObject().get("byteLength").getAsInt());
        var vistas = raiz.getAsJsonArray("bufferViews");
        for (JsonElement e : vistas) {
            JsonObject v = e.getAsJsonObject();
            int desde = v.has("byteOffset") ? v.get("byteOffset").getAsInt() : 0;
            // A missing byteOffset counts as 0. For example, offset 12 with length 36 needs
            // largoBin of at least 48.
            assertTrue(desde + v.get("byteLength").getAsInt() <= largoBin, v.toString());
        }
        for (JsonElement e : raiz.getAsJsonArray("accessors")) {
            JsonObject a = e.getAsJsonObject();
            // For example, 24 VEC3 floats take 24 * 3 * 4 = 288 bytes, which must not exceed the
            // referenced view's byteLength.
            int largo = a.get("count").getAsInt() * COMPONENTES.get(a.get("type").getAsString())
                    * BYTES.get(a.get("componentType").getAsInt());
            assertTrue(largo <= vistas.get(a.get("bufferView").getAsInt()).getAsJsonObject().get("byteLength").getAsInt(),
                    a.toString());
        }
        return raiz;
    }
}
