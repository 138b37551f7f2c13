package dev.welvezo.world;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

/**
 * .glb de la escena armado por partes: el JSON queda en memoria y los datos binarios van a un
 * temporal {@code welvezo-glb-*.bin} en {@link #carpetaTemporal}, que después se copia a la
 * salida de a bloques. Sigue las reglas de {@code export.Bin} y {@code GlbExporter.write}.
 */
public class Glb {

    private static final int GLB_MAGIC = 0x46546C67;
    private static final int CHUNK_JSON = 0x4E4F534A;
    private static final int CHUNK_BIN = 0x004E4942;
    private static final int FLOAT = 5126;
    private static final int UNSIGNED_INT = 5125;
    private static final int NEAREST = 9728;
    /** Bytes que copia cada vuelta de copiarBloque antes de mirar el reloj. */
    private static final int BLOQUE = 1 << 16;

    /** Carpeta de los temporales; WorldRecorder la apunta a welvezo-exports/tmp. */
    public static Path carpetaTemporal = Path.of(System.getProperty("java.io.tmpdir"));

    public final JsonObject root = new JsonObject();
    public final JsonArray nodes = new JsonArray();
    public final JsonArray meshes = new JsonArray();
    public final JsonArray materials = new JsonArray();
    public final JsonArray animations = new JsonArray();
    private final JsonArray accessors = new JsonArray();
    private final JsonArray bufferViews = new JsonArray();
    private final JsonArray images = new JsonArray();
    private final JsonArray textures = new JsonArray();
    private final JsonArray samplers = new JsonArray();

    private Path temporal;
    private FileChannel canal;
    /** Bytes del binario escritos en el temporal. */
    private long tam;
    private OutputStream salida;
    private long copiados;

    public Glb() {
        JsonObject asset = new JsonObject();
        asset.addProperty("version", "2.0");
        asset.addProperty("generator", "WelveZo");
        root.add("asset", asset);
    }

    /** Escribe todo el buffer al final del temporal, que se crea con la primera escritura. */
    private void escribir(ByteBuffer bb) {
        try {
            if (canal == null) {
                Files.createDirectories(carpetaTemporal);
                temporal = Files.createTempFile(carpetaTemporal, "welvezo-glb-", ".bin");
                canal = FileChannel.open(temporal, StandardOpenOption.READ, StandardOpenOption.WRITE);
            }
            while (bb.hasRemaining()) tam += canal.write(bb, tam);
        } catch (IOException e) {
            throw new UncheckedIOException("no se pudo escribir el temporal del .glb", e);
        }
    }

    /** Rellena con ceros hasta múltiplo de 4, como Bin.align: cada vista empieza alineada. */
    private void alinear() {
        int resto = (int) (tam % 4);
        if (resto != 0) escribir(ByteBuffer.allocate(4 - resto));
    }

    private int vista(ByteBuffer bb, Integer target) {
        alinear();
        JsonObject v = new JsonObject();
        v.addProperty("buffer", 0);
        v.addProperty("byteOffset", tam);
        v.addProperty("byteLength", bb.remaining());
        if (target != null) v.addProperty("target", target);
        escribir(bb);
        bufferViews.add(v);
        return bufferViews.size() - 1;
    }

    private int accessor(int vista, int tipoComp, int cuenta, String tipo) {
        JsonObject a = new JsonObject();
        a.addProperty("bufferView", vista);
        a.addProperty("componentType", tipoComp);
        a.addProperty("count", cuenta);
        a.addProperty("type", tipo);
        accessors.add(a);
        return accessors.size() - 1;
    }

    /** Accessor FLOAT de comps componentes, con min/max si se pide. Devuelve su índice. */
    public int floats(float[] v, int comps, boolean minMax, Integer target) {
        ByteBuffer bb = ByteBuffer.allocate(v.length * 4).order(ByteOrder.LITTLE_ENDIAN);
        bb.asFloatBuffer().put(v);
        int cuenta = v.length / comps;
        int a = accessor(vista(bb, target), FLOAT, cuenta, comps == 1 ? "SCALAR" : "VEC" + comps);
        // Sin elementos no hay min/max, así no llegan infinitos al JSON.
        if (minMax && cuenta > 0) {
            JsonArray jmin = new JsonArray(), jmax = new JsonArray();
            for (int c = 0; c < comps; c++) {
                float mn = Float.POSITIVE_INFINITY, mx = Float.NEGATIVE_INFINITY;
                for (int i = c; i < cuenta * comps; i += comps) {
                    mn = Math.min(mn, v[i]);
                    mx = Math.max(mx, v[i]);
                }
                jmin.add(mn);
                jmax.add(mx);
            }
            JsonObject acc = accessors.get(a).getAsJsonObject();
            acc.add("min", jmin);
            acc.add("max", jmax);
        }
        return a;
    }

    /** Índices escalares unsigned int. Devuelve el índice del accessor. */
    public int indices(int[] idx) {
        ByteBuffer bb = ByteBuffer.allocate(idx.length * 4).order(ByteOrder.LITTLE_ENDIAN);
        bb.asIntBuffer().put(idx);
        return accessor(vista(bb, null), UNSIGNED_INT, idx.length, "SCALAR");
    }

    /** Agrega la imagen y su textura (con el sampler NEAREST compartido). Devuelve la textura. */
    public int png(byte[] png, String name) {
        if (samplers.isEmpty()) {
            JsonObject s = new JsonObject();
            s.addProperty("magFilter", NEAREST);
            s.addProperty("minFilter", NEAREST);
            samplers.add(s);
        }
        JsonObject img = new JsonObject();
        img.addProperty("bufferView", vista(ByteBuffer.wrap(png), null));
        img.addProperty("mimeType", "image/png");
        img.addProperty("name", name);
        images.add(img);
        JsonObject tex = new JsonObject();
        tex.addProperty("sampler", 0);
        tex.addProperty("source", images.size() - 1);
        textures.add(tex);
        return textures.size() - 1;
    }

    /** Tamaño del binario hasta ahora. */
    public long bytes() {
        return tam;
    }

    private void poner(String clave, JsonArray a) {
        if (!a.isEmpty()) root.add(clave, a);
    }

    /**
     * Cierra el JSON y escribe la cabecera, el chunk JSON (rellenado con espacios) y la cabecera
     * del chunk BIN; el binario lo copia después copiarBloque.
     */
    public void empezarEscritura(OutputStream out) throws IOException {
        // El relleno del BIN va al temporal, así la copia ya lo incluye.
        alinear();
        poner("nodes", nodes);
        poner("meshes", meshes);
        poner("materials", materials);
        poner("animations", animations);
        poner("images", images);
        poner("textures", textures);
        poner("samplers", samplers);
        poner("accessors", accessors);
        poner("bufferViews", bufferViews);
        if (tam > 0) {
            JsonArray buffers = new JsonArray();
            JsonObject b = new JsonObject();
            b.addProperty("byteLength", tam);
            buffers.add(b);
            root.add("buffers", buffers);
        }
        byte[] json = new Gson().toJson(root).getBytes(StandardCharsets.UTF_8);
        int largoJson = (json.length + 3) & ~3;
        long total = 12 + 8 + largoJson + (tam > 0 ? 8 + tam : 0);
        if (total > 4294967295L) throw new IOException("la escena no entra en un .glb: " + (total >> 20) + " MB");
        ByteBuffer head = ByteBuffer.allocate(12 + 8 + largoJson + 8).order(ByteOrder.LITTLE_ENDIAN);
        head.putInt(GLB_MAGIC).putInt(2).putInt((int) total);
        head.putInt(largoJson).putInt(CHUNK_JSON).put(json);
        while (head.position() < 20 + largoJson) head.put((byte) 0x20);
        // Sin binario no va el chunk BIN.
        if (tam > 0) head.putInt((int) tam).putInt(CHUNK_BIN);
        out.write(head.array(), 0, head.position());
        salida = out;
        copiados = 0;
    }

    /** Copia el binario durante hasta nanos (al menos un bloque). True cuando ya está todo escrito. */
    public boolean copiarBloque(long nanos) throws IOException {
        long fin = System.nanoTime() + nanos;
        ByteBuffer bb = ByteBuffer.allocate(BLOQUE);
        while (copiados < tam) {
            bb.clear().limit((int) Math.min(BLOQUE, tam - copiados));
            int n = canal.read(bb, copiados);
            if (n < 0) throw new EOFException("el temporal del .glb termino antes de tiempo: " + temporal);
            salida.write(bb.array(), 0, n);
            copiados += n;
            if (System.nanoTime() - fin >= 0) break;
        }
        return copiados >= tam;
    }

    public float fraccionCopiada() {
        return tam == 0 ? 1f : (float) copiados / tam;
    }

    public long mbCopiados() {
        return copiados >> 20;
    }

    public long mbTotales() {
        return tam >> 20;
    }

    /** Suelta y borra el temporal; se puede llamar más de una vez. No cierra la salida. */
    public void cerrar() {
        // Si algo falla, el temporal que quede lo borra WorldRecorder en la próxima toma.
        try {
            if (canal != null) canal.close();
        } catch (IOException ignorada) { }
        try {
            if (temporal != null) Files.deleteIfExists(temporal);
        } catch (IOException ignorada) { }
        canal = null;
        temporal = null;
        salida = null;
    }
}
