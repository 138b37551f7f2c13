/*
 * Turns one recorded session into a glTF scene held in `glb`, plus a JSON manifest, and zips the
 * result into a `.mcscene` archive. The build methods (distant LOD tiles, terrain sections, crack
 * overlays, animated block entities) each turn captured quads into mesh nodes under
 * `rootChildren`. They use `visibility` and `channel` to add step-scale or keyframed animation to
 * the shared `channels`/`samplers` arrays. `total` has to be set before any build method runs,
 * since `visibility` compares end times against it. `finishScene` comes after the build methods
 * and wraps their nodes and channels into one scene. `escribirManifiesto` reports the counters
 * those methods fill in, and `packageMcscene` zips the finished folder.
 */
package dev.welvezo.world;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.platform.NativeImage;

import dev.welvezo.WelveZo;
import dev.welvezo.export.KeyReducer;
import dev.welvezo.export.Textures;
import dev.welvezo.zona.ZonaDetector;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.LongPredicate;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.neoforged.fml.ModList;

import org.joml.Matrix3f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Holds the scene being built plus running counters; instances are package-private and meant to be
 * filled by a single sequence of build calls.
 */
public final class WorldExporter {

    /**
     * Tolerance for comparing per-frame rigid transforms in `sameTrack` and for dropping redundant
     * keyframes in `KeyReducer`.
     */
    private static final float EPS = 0.002F;
    /**
     * A quad group whose vertices never move farther than this from their first-frame positions is
     * treated as still.
     */
    private static final float QUIETA = 0.001F;

    /**
     * glTF document under construction; every mesh, material, accessor, texture and node goes into
     * it.
     */
    final Glb glb = new Glb();
    /**
     * Cache from "texture|alphaMode" to material index, so each texture and blend mode pair
     * produces one material.
     */
    private final Map<String, Integer> materials = new HashMap<>();
    /**
     * Texture location to embedded image index, so a PNG is embedded once even when materials with
     * different alpha modes share it.
     */
    private final Map<String, Integer> textureIndex = new HashMap<>();
    /**
     * Top-level node indices; `finishScene` parents them all under the root node.
     */
    private final JsonArray rootChildren = new JsonArray();
    /**
     * Parallel to `samplers`: `channel` appends one of each, and every channel refers to its
     * sampler by index.
     */
    private final JsonArray channels = new JsonArray();
    private final JsonArray samplers = new JsonArray();

    /**
     * Scene duration, in the same units as the sample times; any end time at or past it counts as
     * "visible to the end".
     */
    float total;
    /**
     * Rigid-part keyframes before and after reduction, counted twice per frame because translation
     * and rotation are each sampled.
     */
    int keysSampled;
    int keysWritten;

    /**
     * Multi-version sections that had at least one changing cell, and the sum of their changing
     * cells.
     */
    int seccionesPorCeldas;
    int celdasQueCambian;

    /**
     * Set by `buildGrietas` to the number of crack meshes written.
     */
    int grietasExportadas;

    /**
     * One per group of still faces whose UVs scroll across the frames of a block-entity run.
     */
    int texturasQueCorren;

    /**
     * Step by which each coplanar crack layer is pushed along its normal.
     */
    private static final float EMPUJE_GRIETA = 0.002F;

    /**
     * Window after a section's first capture in which a block entity's first appearance counts as
     * arriving with it.
     */
    private static final float ENTRADA_CON_SECCION = 1.0F;

    WorldExporter() {}

    /**
     * Writes `escena.json`, copying or moving side files into `dir` first. The photo folder's
     * region files are moved and the whole photo folder is then deleted. The counters it reports
     * come from the build methods, so it should run after them.
     */
    void escribirManifiesto(WorldRecorder.Session s, Path dir,
                                    JsonArray ents, int sectionMeshes, int[] lod,
                                    int[] be) throws IOException {
        JsonObject man = new JsonObject();
        man.addProperty("formato", "mcscene");
        man.addProperty("version_formato", 1);
        man.addProperty("fps_muestreo", s.fps);
        man.addProperty("duracion", total);
        man.addProperty("tick_inicio", s.startTicks);
        JsonArray pausas = new JsonArray();
        for (double[] pz : s.pausas) {
            JsonArray par = new JsonArray();
            par.add(pz[0]);
            par.add(pz[1]);
            pausas.add(par);
        }
        man.add("pausas", pausas);
        // The movement file is copied, not moved, and is referenced only when it exists as a
        // regular file.
        if (s.archivoMove != null && Files.isRegularFile(s.archivoMove)) {
            Files.copy(s.archivoMove, dir.resolve("movimiento.move"), StandardCopyOption.REPLACE_EXISTING);
            man.addProperty("move", "movimiento.move");
        }
        // Region files are moved, not copied, so the source folder can be removed right after.
        if (s.carpetaFoto != null && Files.isDirectory(s.carpetaFoto.resolve("region"))) {
            Path destino = dir.resolve("region");
            Files.createDirectories(destino);
            try (Stream<Path> archivos = Files.list(s.carpetaFoto.resolve("region"))) {
                for (Path f : (Iterable<Path>) archivos::iterator)
                    Files.move(f, destino.resolve(f.getFileName()), StandardCopyOption.REPLACE_EXISTING);
            }
            // `Files.walk` lists a directory before its contents; reverse order deletes children
            // first, so each directory is already empty when its turn comes.
            try (Stream<Path> resto = Files.walk(s.carpetaFoto)) {
                resto.sorted(Comparator.reverseOrder()).forEach(q -> q.toFile().delete());
            }
            man.addProperty("foto", "region");
        }
        JsonArray ticksMundo = new JsonArray();
        // Each world tick is paired with the sample time of the same index, with 0 written when
        // the time list is shorter.
        for (int i = 0; i < s.worldTicks.size(); i++) {
            JsonArray row = new JsonArray();
            row.add(i < s.sampleTimes.size() ? s.sampleTimes.get(i) : 0F);
            row.add(s.worldTicks.get(i));
            ticksMundo.add(row);
        }
        man.add("ticks_mundo", ticksMundo);
        JsonArray cielo = new JsonArray();
        for (int i = 0; i < s.cielo.size(); i++) {
            JsonArray row = new JsonArray();
            row.add(i < s.sampleTimes.size() ? s.sampleTimes.get(i) : 0F);
            // Sky values are rounded to four decimals, e.g. 0.123456 becomes round(1234.56)/10000
            // = 0.1235.
            for (float v : s.cielo.get(i))
                row.add(Math.round(v * 10000F) / 10000F);
            cielo.add(row);
        }
        man.add("cielo", cielo);
        // `cieloFijo` layout: 0–2 biome sky colour, 3–5 biome fog colour, 6 cloud height, 7 render
        // distance, 8 horizon.
        if (s.cieloFijo != null) {
            float[] f = s.cieloFijo;
            JsonObject fijo = new JsonObject();
            JsonArray cb = new JsonArray();
            cb.add(f[0]); cb.add(f[1]); cb.add(f[2]);
            JsonArray nb = new JsonArray();
            nb.add(f[3]); nb.add(f[4]); nb.add(f[5]);
            fijo.add("cielo_bioma", cb);
            fijo.add("niebla_bioma", nb);
            fijo.addProperty("altura_nubes", f[6]);
            fijo.addProperty("distancia_render", f[7]);
            fijo.addProperty("horizonte", f[8]);
            // Records whether the Sodium mod is loaded alongside the fixed sky values.
            fijo.addProperty("sodium", ModList.get().isLoaded("sodium"));
            man.add("cielo_fijo", fijo);
        }
        // A failure here is only logged; the manifest then just lacks `textura_nubes`.
        try {
            Optional<Resource> res = Minecraft.getInstance().getResourceManager().getResource(
                    ResourceLocation.withDefaultNamespace("textures/environment/clouds.png"));
            if (res.isPresent()) {
                try (InputStream in = res.get().open()) {
                    Files.copy(in, dir.resolve("nubes.png"), StandardCopyOption.REPLACE_EXISTING);
                }
                man.addProperty("textura_nubes", "nubes.png");
            }
        } catch (IOException | RuntimeException e) {
            WelveZo.LOG.warn("no se pudo copiar la textura de nubes: {}", e.toString());
        }
        JsonArray luces = new JsonArray();
        for (Map.Entry<BlockPos, int[]> e : s.luces.entrySet()) {
            BlockPos pos = e.getKey();
            JsonArray fila = new JsonArray();
            // Block centre in scene half-blocks. Example: key x = 10 with origin x = 5 writes (10 − 5)·2 + 1 = 11.
            fila.add((pos.getX() - s.min.getX()) * 2 + 1);
            fila.add((pos.getY() - s.min.getY()) * 2 + 1);
            fila.add((pos.getZ() - s.min.getZ()) * 2 + 1);
            fila.add(e.getValue()[0]);
            fila.add(e.getValue()[1]);
            luces.add(fila);
        }
        man.add("luces", luces);
        man.addProperty("luces_de_bloque", luces.size());
        JsonArray min = new JsonArray();
        min.add(s.min.getX());
        min.add(s.min.getY());
        min.add(s.min.getZ());
        man.add("origen_mundo", min);
        // "?" is written when the session has no dimension.
        man.addProperty("dimension", s.dimension == null ? "?" : s.dimension.location().toString());
        JsonArray zonas = new JsonArray();
        // Each zone row is a time plus a zone stored as a float ordinal; an ordinal outside
        // `Zona.values()` throws.
        for (float[] z : s.zonas) {
            JsonArray row = new JsonArray();
            row.add(z[0]);
            row.add(ZonaDetector.Zona.values()[(int) z[1]].name());
            zonas.add(row);
        }
        man.add("zonas", zonas);
        man.addProperty("tiles_lod", lod[0]);
        man.addProperty("caras_lod", lod[1]);
        man.addProperty("secciones", s.sections.size());
        man.addProperty("mallas_de_terreno", sectionMeshes);
        man.addProperty("recapturas_de_seccion", s.sectionRecaptures);
        man.addProperty("secciones_por_celdas", seccionesPorCeldas);
        man.addProperty("celdas_que_cambian", celdasQueCambian);
        man.addProperty("bloques_animados", be[0]);
        man.addProperty("piezas_animadas", be[1]);
        man.addProperty("texturas_que_corren", texturasQueCorren);
        man.addProperty("grietas", grietasExportadas);
        // Declares that vertex colours are linear, matching the sRGB-to-linear conversion in
        // `meshNode`.
        man.addProperty("color_vertice", "lineal");
        man.addProperty("keyframes_bloques_muestreados", keysSampled);
        man.addProperty("keyframes_bloques_escritos", keysWritten);
        man.add("entidades", ents);
        JsonArray fuera = new JsonArray();
        for (String u : s.uuidsExcluidos)
            fuera.add(u);
        man.add("entidades_excluidas", fuera);
        JsonArray cam = new JsonArray();
        for (float[] c : s.camera) {
            JsonArray row = new JsonArray();
            for (float v : c)
                row.add(v);
            cam.add(row);
        }
        man.add("camara", cam);
        // Pretty-printed UTF-8; an existing file is overwritten.
        Files.writeString(dir.resolve("escena.json"), new GsonBuilder().setPrettyPrinting().create().toJson(man),
                StandardCharsets.UTF_8);
    }

    /**
     * Zips every regular file under `dir` into a sibling archive; `dir` itself is left in place.
     * Example: `/x/escena` becomes `/x/escena.mcscene`, and `/x/escena/region/r.0.0.mca` is stored
     * as `region/r.0.0.mca`.
     */
    static Path packageMcscene(Path dir) throws IOException {
        Path archive = dir.resolveSibling(dir.getFileName() + ".mcscene");
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(archive));
             Stream<Path> files = Files.walk(dir)) {
            // The file list is collected up front, so the archive, which lives outside `dir`, is
            // never walked into itself.
            for (Path file : files.filter(archivo -> Files.isRegularFile(archivo)).toList()) {
                // Zip entry names must use '/', so Windows separators are replaced.
                String name = dir.relativize(file).toString().replace('\\', '/');
                zip.putNextEntry(new ZipEntry(name));
                Files.copy(file, zip);
                zip.closeEntry();
            }
        }
        return archive;
    }

    /**
     * Builds one group node per distant tile and returns {tiles, faces}. Up to four LOD materials
     * (textured or vertex-colour, opaque or transparent) are created lazily, each the first time a
     * tile needs that combination.
     */
    int[] buildLod(WorldRecorder.Session s) {
        int tiles = 0, caras = 0;
        int mat = -1, matTrans = -1;
        int matTex = -1, matTexTrans = -1;
        // Without a DH atlas, tiles flagged as textured fall back to the vertex-colour materials.
        int texAtlas = s.atlasDh != null ? glb.png(s.atlasDh, "atlas_dh") : -1;
        int carasDescartadas = 0;
        for (WorldRecorder.LodTile t : s.lod.values()) {
            // Only tiles not flagged `dh` are filtered against real chunks; `dh` tiles are kept
            // whole.
            List<float[]> verts = t.dh ? t.verts : sinPisarBloquesReales(t.verts, s);
            carasDescartadas += (t.verts.size() - verts.size()) / 4;
            // Tiles left without a full quad are skipped and get no node.
            if (verts.size() < 4) continue;
            boolean tex = t.texturado && texAtlas >= 0;
            // Each condition names one tile kind, so at most one branch fires, and only while that
            // kind's material is still unset.
            if (tex && t.transparente && matTexTrans < 0) matTexTrans = materialLod(true, texAtlas);
            else if (tex && !t.transparente && matTex < 0) matTex = materialLod(false, texAtlas);
            else if (!tex && t.transparente && matTrans < 0) matTrans = materialLod(true, -1);
            else if (!tex && !t.transparente && mat < 0) mat = materialLod(false, -1);
            int usar = tex ? (t.transparente ? matTexTrans : matTex)
                           : (t.transparente ? matTrans : mat);
            int nodo = meshNode("lod", verts, usar);
            JsonArray kids = new JsonArray(); kids.add(nodo);
            JsonObject g = new JsonObject();
            g.addProperty("name", (t.dh ? "lod_dh_" : "lod_") + t.tx + "_" + t.tz
                + "_c" + t.celda + (t.transparente ? "_agua" : "") + (tex ? "_textura" : ""));
            g.add("children", kids);
            glb.nodes.add(g);
            int gi = glb.nodes.size() - 1;
            rootChildren.add(gi);
            // With start 0 and end infinity `visibility` adds no channel, so LOD tiles stay
            // visible for the whole scene.
            visibility(gi, 0f, Float.POSITIVE_INFINITY);
            tiles++;
            caras += verts.size() / 4;
        }
        if (carasDescartadas > 0)
            WelveZo.LOG.info("LOD propio: {} caras descartadas por caer donde hay bloques reales", carasDescartadas);
        return new int[]{tiles, caras};
    }

    /**
     * Drops each quad whose XZ footprint, in world coordinates, overlaps a chunk listed in
     * `chunksReales`. With no real chunks the input list itself is returned. A trailing group of
     * fewer than four vertices is never copied.
     */
    private static List<float[]> sinPisarBloquesReales(List<float[]> verts,
                                                        WorldRecorder.Session s) {
        if (s.chunksReales.isEmpty()) return verts;
        List<float[]> out = new ArrayList<>(verts.size());
        int ox = s.min.getX(), oz = s.min.getZ();
        // Vertices are relative to the session origin, so the origin is added back before
        // converting to chunk coordinates.
        for (int q = 0; q + 3 < verts.size(); q += 4) {
            float mnx = Float.MAX_VALUE, mxx = -Float.MAX_VALUE;
            float mnz = Float.MAX_VALUE, mxz = -Float.MAX_VALUE;
            for (int k = 0; k < 4; k++) {
                float[] v = verts.get(q + k);
                mnx = Math.min(mnx, v[0] + ox); mxx = Math.max(mxx, v[0] + ox);
                mnz = Math.min(mnz, v[2] + oz); mxz = Math.max(mxz, v[2] + oz);
            }
            boolean pisa = false;
            // The 0.01 inset keeps a face that only touches a chunk border out of the neighbouring
            // chunk; e.g. x from 16 to 32 gives floor(16.01)>>4 = 1 and floor(31.99)>>4 = 1, so
            // only chunk 1 is tested.
            int cx0 = (int) Math.floor(mnx + 0.01f) >> 4, cx1 = (int) Math.floor(mxx - 0.01f) >> 4;
            int cz0 = (int) Math.floor(mnz + 0.01f) >> 4, cz1 = (int) Math.floor(mxz - 0.01f) >> 4;
            // Chunk keys pack x into the high 32 bits and z, unsigned, into the low 32 bits.
            for (int cx = cx0; cx <= cx1 && !pisa; cx++)
                for (int cz = cz0; cz <= cz1 && !pisa; cz++)
                    pisa = s.chunksReales.contains(((long) cx << 32) ^ (cz & 0xFFFFFFFFL));
            if (!pisa)
                for (int k = 0; k < 4; k++) out.add(verts.get(q + k));
        }
        return out;
    }

    /**
     * Appends an LOD material and returns its index; a texture index below 0 means colour comes
     * from vertices only, and every LOD material is double-sided.
     */
    private int materialLod(boolean transparente, int textura) {
        JsonObject m = new JsonObject();
        m.addProperty("name", (textura >= 0 ? "lod_dh_textura" : "lod_color_por_vertice")
            + (transparente ? "_transparente" : ""));
        if (transparente) m.addProperty("alphaMode", "BLEND");
        JsonObject pbr = new JsonObject();
        pbr.addProperty("metallicFactor", 0);
        pbr.addProperty("roughnessFactor", 1);
        if (textura >= 0) {
            JsonObject t = new JsonObject();
            t.addProperty("index", textura);
            pbr.add("baseColorTexture", t);
        }
        m.add("pbrMetallicRoughness", pbr);
        m.addProperty("doubleSided", true);
        glb.materials.add(m);
        return glb.materials.size() - 1;
    }

    /**
     * Returns the number of group nodes written. Sections with more than one captured version are
     * split by cells in `seccionPorCeldas`; the rest are exported whole.
     */
    int buildSections(WorldRecorder.Session s) {
        int count = 0;
        for (WorldRecorder.SectionTrack st : s.sections) {
            if (st.versions.size() > 1) {
                count += seccionPorCeldas(st);
                continue;
            }
            // Here a track has at most one version, so `start` is 0, `end` is infinity and
            // `visibility` adds no channel.
            for (int i = 0; i < st.versions.size(); i++) {
                WorldRecorder.Version v = st.versions.get(i);
                if (v.mesh == null) continue;
                float end = i + 1 < st.versions.size() ? st.versions.get(i + 1).start : Float.POSITIVE_INFINITY;
                float start = i == 0 ? 0f : v.start;
                JsonArray kids = new JsonArray();
                // One child mesh per render pass that holds at least one full quad, each with the
                // material for that pass.
                for (Map.Entry<RenderType, Sink> e : v.mesh.sinks.entrySet())
                    if (e.getValue().vertices.size() >= 4)
                        kids.add(meshNode("s_" + Buffers.shortName(e.getKey()),
                            e.getValue().vertices, material(e.getKey())));
                // The version's buffers are released once converted, or once found empty.
                if (kids.isEmpty()) { v.mesh = null; continue; }
                JsonObject g = new JsonObject();
                g.addProperty("name", "seccion_" + st.pos.x() + "_" + st.pos.y() + "_" + st.pos.z() + "_v" + i);
                g.add("children", kids);
                glb.nodes.add(g);
                int gi = glb.nodes.size() - 1;
                rootChildren.add(gi);
                visibility(gi, start, end);
                count++;
                v.mesh = null;
            }
        }
        return count;
    }

    /** Splits a section with several versions into the cells that never change and the ones that do. */
    private int seccionPorCeldas(WorldRecorder.SectionTrack st) {
        List<WorldRecorder.Version> vs = st.versions;
        int n = vs.size();
        List<Map<Long, Long>> firmas = new ArrayList<>();
        // Versions without a mesh get a null signature map, which counts as having none of the
        // cells.
        for (WorldRecorder.Version v : vs) firmas.add(v.mesh == null ? null : firmasPorCelda(v.mesh));
        Set<Long> todas = new HashSet<>();
        for (Map<Long, Long> f : firmas) if (f != null) todas.addAll(f.keySet());
        Set<Long> cambian = new HashSet<>();
        // A cell changes if version 0 lacks it or any later version's signature differs or is
        // missing. Example: a cell hashed H in v0 and v1 but absent in v2 is changing.
        for (Long c : todas) {
            Long primera = firmas.get(0) == null ? null : firmas.get(0).get(c);
            for (int i = 1; i < n; i++) {
                Long otra = firmas.get(i) == null ? null : firmas.get(i).get(c);
                if (primera == null || !primera.equals(otra)) { cambian.add(c); break; }
            }
        }
        String base = "seccion_" + st.pos.x() + "_" + st.pos.y() + "_" + st.pos.z();
        int count = 0;
        // Unchanged cells have identical faces in every version, so version 0's copy serves them
        // all; this group gets no visibility channel and stays visible throughout.
        if (vs.get(0).mesh != null && cambian.size() < todas.size()
                && grupoDeCeldas(base + "_fija", vs.get(0).mesh, c -> !cambian.contains(c)) != null)
            count++;
        if (!cambian.isEmpty()) {
            seccionesPorCeldas++;
            celdasQueCambian += cambian.size();
        }
        // Each version gets its own group of only the changing cells, visible from its start (0
        // for the first) to the next version's start; nothing runs when no cell changes.
        for (int i = 0; i < n && !cambian.isEmpty(); i++) {
            WorldRecorder.Version v = vs.get(i);
            if (v.mesh == null) continue;
            float end = i + 1 < n ? vs.get(i + 1).start : Float.POSITIVE_INFINITY;
            float start = i == 0 ? 0f : v.start;
            Integer nodo = grupoDeCeldas(base + "_v" + i, v.mesh, cambian::contains);
            if (nodo != null) {
                visibility(nodo, start, end);
                count++;
            }
        }
        // All versions' buffers are released, including those of versions that produced no group.
        for (WorldRecorder.Version v : vs) v.mesh = null;
        return count;
    }

    /** Block cell of a face, nudged inwards along the normal, packed as 21 bits per axis. */
    private static long celdaDeCara(List<float[]> vs, int q) {
        // Averages the four corners to get the face centre.
        float cx = 0f, cy = 0f, cz = 0f;
        for (int k = 0; k < 4; k++) {
            float[] v = vs.get(q + k);
            cx += v[0]; cy += v[1]; cz += v[2];
        }
        float[] v0 = vs.get(q);
        // Moving 0.01 against the normal puts a face lying on a block boundary into its own block;
        // e.g. a top face at y = 6 with normal (0,1,0) gives floor(5.99) = 5.
        int x = (int) Math.floor(cx / 4f - v0[5] * 0.01f);
        int y = (int) Math.floor(cy / 4f - v0[6] * 0.01f);
        int z = (int) Math.floor(cz / 4f - v0[7] * 0.01f);
        // Adding 1048576 maps negative coordinates into 21 unsigned bits, e.g. x = −3 becomes
        // 1048573; values beyond ±1048576 wrap through the mask.
        return ((x + 1048576) & 0x1FFFFFL) << 42 | ((y + 1048576) & 0x1FFFFFL) << 21 | ((z + 1048576) & 0x1FFFFFL);
    }

    /** FNV-1a hash of the faces of every cell, per render pass. */
    private static Map<Long, Long> firmasPorCelda(Buffers mesh) {
        // The signature depends on face order: the same faces listed in another order inside a
        // cell hash differently.
        Map<Long, Long> out = new HashMap<>();
        for (Map.Entry<RenderType, Sink> e : mesh.sinks.entrySet()) {
            List<float[]> vs = e.getValue().vertices;
            // The pass is identified by the hash of its `toString`, so moving a face to another
            // pass changes its cell's signature.
            long pase = e.getKey().toString().hashCode();
            for (int q = 0; q + 3 < vs.size(); q += 4) {
                long c = celdaDeCara(vs, q);
                // A cell's hash continues across passes, starting from the FNV offset basis the
                // first time the cell is seen.
                long h = out.getOrDefault(c, 1469598103934665603L);
                // After the pass, every float of the four vertices (position, UV, normal, packed
                // colour) is folded in by raw bits, so any attribute change alters the signature.
                h = (h ^ pase) * 1099511628211L;
                for (int k = 0; k < 4; k++)
                    for (float x : vs.get(q + k))
                        h = (h ^ Float.floatToRawIntBits(x)) * 1099511628211L;
                out.put(c, h);
            }
        }
        return out;
    }

    /**
     * Collects, per render pass, the quads whose cell passes the predicate. Each pass becomes a
     * child mesh, and the children go into a named group under the root. Returns the group's node
     * index, or null when nothing was selected. Visibility is left to the caller.
     */
    private Integer grupoDeCeldas(String nombre, Buffers mesh, LongPredicate celda) {
        JsonArray kids = new JsonArray();
        for (Map.Entry<RenderType, Sink> e : mesh.sinks.entrySet()) {
            List<float[]> vs = e.getValue().vertices;
            List<float[]> sel = new ArrayList<>();
            for (int q = 0; q + 3 < vs.size(); q += 4)
                if (celda.test(celdaDeCara(vs, q)))
                    for (int k = 0; k < 4; k++) sel.add(vs.get(q + k));
            if (sel.size() >= 4)
                kids.add(meshNode("s_" + Buffers.shortName(e.getKey()), sel, material(e.getKey())));
        }
        if (kids.isEmpty()) return null;
        JsonObject g = new JsonObject();
        g.addProperty("name", nombre);
        g.add("children", kids);
        glb.nodes.add(g);
        int gi = glb.nodes.size() - 1;
        rootChildren.add(gi);
        return gi;
    }

    /** Shows the node between start and end by stepping its scale between 0 and 1. */
    private void visibility(int node, float start, float end) {
        // Starts within 1e-4 of zero and ends within 1e-4 of `total` (or beyond) count as the
        // scene edges.
        boolean fromStart = start <= 1e-4f;
        boolean toEnd = end >= total - 1e-4f;
        // A node visible for the whole scene needs no channel.
        if (fromStart && toEnd) return;
        List<Float> t = new ArrayList<>();
        List<Float> v = new ArrayList<>();
        // Example: start 2, end 5, total 10 gives times [0, 2, 5] and scales [0, 1, 0]; with STEP
        // the node is hidden until 2, shown until 5, hidden after.
        if (!fromStart) { t.add(0f); v.add(0f); }
        t.add(start); v.add(1f);
        if (!toEnd) { t.add(end); v.add(0f); }
        float[] times = new float[t.size()];
        float[] vals = new float[t.size() * 3];
        for (int i = 0; i < times.length; i++) {
            times[i] = t.get(i);
            float s = Math.max(v.get(i), 1e-4f);
            if (v.get(i) == 0f) s = 0f;
            vals[i * 3] = s; vals[i * 3 + 1] = s; vals[i * 3 + 2] = s;
        }
        int in = glb.floats(times, 1, true, null);
        int out = glb.floats(vals, 3, false, null);
        channel(node, "scale", in, out, "STEP");
    }

    int buildGrietas(WorldRecorder.Session s) {
        // Returns 0 without touching the scene when there are no cracks or the stage atlas cannot
        // be built.
        if (s.grietas.isEmpty()) return 0;
        int mat = materialGrietas();
        if (mat < 0) return 0;
        int nSamples = s.sampleTimes.size();
        int n = 0;
        for (WorldRecorder.Grieta g : s.grietas) {
            // Each crack needs at least one stage and one full quad; `e0`, its first stage, picks
            // the atlas row the UVs start in.
            if (g.etapas.isEmpty() || g.malla.size() < 4) continue;
            int e0 = g.etapas.get(0);
            // Counts how many quads share each face key, so coplanar copies can be spread apart.
            Map<String, Integer> capas = new HashMap<>();
            for (int q = 0; q + 3 < g.malla.size(); q += 4)
                capas.merge(WorldCapture.claveCara(g.malla, q), 1, Integer::sum);
            Map<String, Integer> vistas = new HashMap<>();
            List<float[]> verts = new ArrayList<>();
            for (int q = 0; q + 3 < g.malla.size(); q += 4) {
                String clave = WorldCapture.claveCara(g.malla, q);
                // `j` is this quad's occurrence number for its key. The push grows with both the
                // total count and `j`: a key seen twice gives 0.002·2 = 0.004 for the first copy
                // and 0.002·3 = 0.006 for the second.
                int j = vistas.merge(clave, 1, Integer::sum) - 1;
                float empuje = EMPUJE_GRIETA * (capas.get(clave) + j);
                float[][] cara = {
                    g.malla.get(q).clone(), g.malla.get(q + 1).clone(),
                    g.malla.get(q + 2).clone(), g.malla.get(q + 3).clone()};
                // Pieces are split at whole V values, so each piece maps inside one texture tile
                // before being moved into the atlas.
                for (float[][] pedazo : partirEnV(cara)) {
                    float cu = 0f, cv = 0f;
                    for (float[] v : pedazo) {
                        cu += v[3]; cv += v[4];
                    }
                    // The floor of the piece's average UV is subtracted to bring the piece into
                    // the base tile.
                    float fu = (float) Math.floor(cu / pedazo.length);
                    float fv = (float) Math.floor(cv / pedazo.length);
                    for (float[] v : pedazo) {
                        v[3] -= fu;
                        // V is clamped to [0,1] and moved into the stage's row of the vertically
                        // stacked atlas; e.g. e0 = 3 and v = 0.5 give 0.35, inside row 3
                        // (0.3–0.4).
                        v[4] = (Math.max(0f, Math.min(1f, v[4] - fv)) + e0) / 10f;
                        v[0] += v[5] * empuje;
                        v[1] += v[6] * empuje;
                        v[2] += v[7] * empuje;
                        // Raw bits −1 decode in `meshNode` as ARGB 0xFFFFFFFF, opaque white, so
                        // the texture is not tinted.
                        v[8] = Float.intBitsToFloat(-1);
                    }
                    comoQuads(pedazo, verts);
                }
            }
            BlockPos p = g.pos;
            int node = meshNode("grieta_" + p.getX() + "_" + p.getY() + "_" + p.getZ()
                + "_t" + g.inicio, verts, mat);
            rootChildren.add(node);
            // A negative `fin` means the crack lasts to the end; otherwise it is capped at the
            // sample count, and reaching it also means "until the end".
            int fin = g.fin < 0 ? nSamples : Math.min(g.fin, nSamples);
            float tStart = s.sampleTimes.get(g.inicio);
            float tEnd = fin < nSamples ? s.sampleTimes.get(fin) : Float.POSITIVE_INFINITY;
            visibility(node, tStart, tEnd);
            JsonArray t = new JsonArray(), du = new JsonArray(), dv = new JsonArray();
            int previa = -1;
            // Stage keys are written only when the stage changes. Example: stages [3, 3, 5] give
            // keys at the first and third sample times, with dv 0 and (5 − 3)/10 = 0.2.
            for (int k = 0; k < g.etapas.size() && g.inicio + k < nSamples; k++) {
                int e = g.etapas.get(k);
                if (e == previa) continue;
                previa = e;
                t.add(s.sampleTimes.get(g.inicio + k));
                du.add(0f);
                dv.add((e - e0) / 10f);
            }
            // With fewer than two keys the stage never changes, so no UV extras are written.
            if (t.size() >= 2) {
                JsonObject extras = new JsonObject();
                extras.add("welvezo_uv_t", t);
                extras.add("welvezo_uv_du", du);
                extras.add("welvezo_uv_dv", dv);
                glb.nodes.get(node).getAsJsonObject().add("extras", extras);
            }
            n++;
        }
        grietasExportadas = n;
        return n;
    }

    /** Cuts a face along every integer V line so each piece stays inside one tile of the texture. */
    private static List<float[][]> partirEnV(float[][] cara) {
        // Finds the face's V range so that each integer V line crossing it becomes a cut.
        float min = Float.POSITIVE_INFINITY, max = Float.NEGATIVE_INFINITY;
        for (float[] v : cara) { min = Math.min(min, v[4]); max = Math.max(max, v[4]); }
        List<float[][]> salida = new ArrayList<>();
        // The 0.0001 margins stop a vertex lying exactly on a whole V value from causing an empty
        // cut. Example: V from 0.2 to 2.5 gives k0 = 0 and k1 = 2, so cuts at 1 and 2 make three
        // pieces.
        int k0 = (int) Math.floor(min + 0.0001f), k1 = (int) Math.floor(max - 0.0001f);
        float[][] resto = cara;
        // Each pass splits off the part below line k and keeps clipping the rest; pieces with
        // fewer than three vertices are dropped.
        for (int k = k0 + 1; k <= k1 && resto.length >= 3; k++) {
            float[][] abajo = recortarV(resto, k, true);
            if (abajo.length >= 3) salida.add(abajo);
            resto = recortarV(resto, k, false);
        }
        // A face inside one tile comes back as a single piece, which is the same array that was
        // passed in.
        if (resto.length >= 3) salida.add(resto);
        return salida;
    }

    /**
     * Clips a polygon against the line V = k, keeping the side below (`abajo`) or above; vertices
     * exactly on the line are kept on both sides.
     */
    private static float[][] recortarV(float[][] poli, float k, boolean abajo) {
        List<float[]> out = new ArrayList<>();
        for (int i = 0; i < poli.length; i++) {
            float[] a = poli[i], b = poli[(i + 1) % poli.length];
            boolean ina = abajo ? a[4] <= k : a[4] >= k;
            boolean inb = abajo ? b[4] <= k : b[4] >= k;
            if (ina) out.add(a.clone());
            // The endpoints lie on opposite sides, so their V values differ and the division below
            // is never by zero.
            if (ina != inb) {
                float t = (k - a[4]) / (b[4] - a[4]);
                float[] c = new float[a.length];
                for (int j = 0; j < a.length; j++) c[j] = a[j] + (b[j] - a[j]) * t;
                // V is set exactly to k so that neighbouring pieces share their cut edge without
                // float drift.
                c[4] = k;
                // Colour is copied rather than interpolated, because slot 8 holds packed ARGB bits
                // that a linear blend would corrupt.
                c[8] = a[8];
                out.add(c);
            }
        }
        return out.toArray(new float[0][]);
    }

    /**
     * Fans a convex polygon into quads around vertex 0, repeating the last vertex when a triangle
     * is left over. Example: a pentagon gives (p0,p1,p2,p3) and (p0,p3,p4,p4); a triangle gives
     * (p0,p1,p2,p2).
     */
    private static void comoQuads(float[][] p, List<float[]> verts) {
        for (int i = 1; i + 1 < p.length; i += 2) {
            verts.add(p[0]); verts.add(p[i]); verts.add(p[i + 1]);
            verts.add(i + 2 < p.length ? p[i + 2] : p[i + 1]);
        }
    }

    /**
     * Stacks the ten destroy-stage textures vertically into one atlas, with stage i in row i, and
     * returns the crack material's index. Returns −1 if any stage is missing, the sizes differ, or
     * building the atlas fails.
     */
    private int materialGrietas() {
        NativeImage[] etapas = new NativeImage[10];
        try {
            for (int i = 0; i < 10; i++) {
                byte[] png = texture("minecraft:textures/block/destroy_stage_" + i + ".png");
                // A single missing stage disables cracks completely, since the atlas rows must
                // line up with stages 0–9.
                if (png == null) return -1;
                etapas[i] = NativeImage.read(new ByteArrayInputStream(png));
                if (etapas[i].getWidth() != etapas[0].getWidth()
                    || etapas[i].getHeight() != etapas[0].getHeight()) {
                    WelveZo.LOG.warn("grietas: destroy_stage_{} mide distinto que la 0, sin grietas", i);
                    return -1;
                }
            }
            int w = etapas[0].getWidth(), h = etapas[0].getHeight();
            byte[] atlas;
            // The atlas is ten stages tall; its image is closed after encoding, and the stage
            // images are closed in `finally`.
            try (NativeImage img = new NativeImage(w, h * 10, false)) {
                for (int i = 0; i < 10; i++)
                    for (int y = 0; y < h; y++)
                        for (int x = 0; x < w; x++)
                            img.setPixelRGBA(x, i * h + y, etapas[i].getPixelRGBA(x, y));
                atlas = img.asByteArray();
            }
            JsonObject m = new JsonObject();
            m.addProperty("name", "welvezo_grietas");
            JsonObject pbr = new JsonObject();
            pbr.addProperty("metallicFactor", 0);
            pbr.addProperty("roughnessFactor", 1);
            JsonObject tx = new JsonObject();
            tx.addProperty("index", glb.png(atlas, "welvezo_grietas"));
            pbr.add("baseColorTexture", tx);
            m.add("pbrMetallicRoughness", pbr);
            // MASK with cutoff 0.1 draws the transparent parts of a stage as holes rather than
            // blending them.
            m.addProperty("alphaMode", "MASK");
            m.addProperty("alphaCutoff", 0.1);
            glb.materials.add(m);
            return glb.materials.size() - 1;
        } catch (IOException | RuntimeException | OutOfMemoryError e) {
            WelveZo.LOG.warn("grietas: no se pudo armar el atlas: {}", e.toString());
            return -1;
        } finally {
            // Runs on every exit, including the early returns, and closes each stage image that
            // was read.
            for (NativeImage im : etapas) if (im != null) im.close();
        }
    }

    /**
     * Splits each block entity's samples into runs of consecutive samples with the same shape.
     * Each run becomes one group node, visible from its first sample until the sample after it.
     * Returns {groups, animated parts}.
     */
    int[] buildBlockEntities(WorldRecorder.Session s) {
        int blocks = 0, animated = 0;
        int nSamples = s.sampleTimes.size();
        for (Map.Entry<BlockPos, Map<Integer, Buffers>> e : s.blockEntities.entrySet()) {
            BlockPos pos = e.getKey();
            Map<Integer, Buffers> byIdx = e.getValue();
            int i = 0;
            boolean primerTramo = true;
            // Example: samples 0–5 present at 1, 2, 3 and 5, with 1–3 the same shape, give run 1–3
            // shown from time[1] to time[4], then run 5 shown from time[5] to the end.
            while (i < nSamples) {
                if (!byIdx.containsKey(i)) { i++; continue; }
                int startIdx = i;
                Buffers first = byIdx.get(i);
                int endIdx = i;
                // `sameShape` guarantees that every frame of the run has the same passes with the
                // same vertex counts, which the per-frame lookup below depends on.
                while (endIdx + 1 < nSamples && byIdx.containsKey(endIdx + 1)
                        && sameShape(first, byIdx.get(endIdx + 1))) endIdx++;
                float tStart = s.sampleTimes.get(startIdx);
                float tEnd = endIdx + 1 < nSamples ? s.sampleTimes.get(endIdx + 1) : Float.POSITIVE_INFINITY;
                // Only the first run of a position is checked; if it arrived with its section's
                // first capture, it is shown from the start of the scene.
                float tVisible = primerTramo && entroConSuSeccion(s, pos, tStart)
                    ? 0f : tStart;
                primerTramo = false;
                JsonArray kids = new JsonArray();
                float[] times = null;
                // A one-sample run gets no times, so all its passes are written as static meshes.
                if (endIdx > startIdx) {
                    times = new float[endIdx - startIdx + 1];
                    for (int k = 0; k < times.length; k++) times[k] = s.sampleTimes.get(startIdx + k);
                }
                for (Map.Entry<RenderType, Sink> pass : first.sinks.entrySet()) {
                    List<List<float[]>> perFrame = new ArrayList<>();
                    for (int k = startIdx; k <= endIdx; k++) perFrame.add(byIdx.get(k).sinks.get(pass.getKey()).vertices);
                    int mat = material(pass.getKey());
                    String base = "be_" + pos.getX() + "_" + pos.getY() + "_" + pos.getZ()
                        + "_" + Buffers.shortName(pass.getKey());
                    // Only multi-sample passes made of whole quads are analysed for rigid motion;
                    // the rest use the first sample's vertices.
                    if (times != null && pass.getValue().vertices.size() % 4 == 0) {
                        animated += rigid(base, perFrame, mat, times, kids);
                    } else {
                        kids.add(meshNode(base, pass.getValue().vertices, mat));
                    }
                }
                if (!kids.isEmpty()) {
                    JsonObject g = new JsonObject();
                    g.addProperty("name", "bloque_" + pos.getX() + "_" + pos.getY() + "_" + pos.getZ() + "_t" + startIdx);
                    g.add("children", kids);
                    glb.nodes.add(g);
                    int gi = glb.nodes.size() - 1;
                    rootChildren.add(gi);
                    visibility(gi, tVisible, tEnd);
                    blocks++;
                }
                i = endIdx + 1;
            }
        }
        return new int[]{blocks, animated};
    }

    /** True when the block entity showed up together with the first capture of its section. */
    private static boolean entroConSuSeccion(WorldRecorder.Session s, BlockPos pos, float tStart) {
        WorldRecorder.SectionTrack st = s.bySection.get(SectionPos.of(pos));
        // Example: a section first captured at 4.0 and a block entity first seen at 4.6 gives 4.6
        // ≤ 5.0, so true.
        return st != null && !st.versions.isEmpty() && tStart <= st.versions.get(0).start + ENTRADA_CON_SECCION;
    }

    /**
     * Compares only the pass set and the vertex count per pass, never positions, so moving
     * geometry still counts as the same shape.
     */
    private static boolean sameShape(Buffers a, Buffers b) {
        if (a.sinks.size() != b.sinks.size()) return false;
        for (Map.Entry<RenderType, Sink> e : a.sinks.entrySet()) {
            Sink o = b.sinks.get(e.getKey());
            if (o == null || o.vertices.size() != e.getValue().vertices.size()) return false;
        }
        return true;
    }

    /**
     * Groups quads that share one rigid motion across frames and writes one node per group. Moving
     * groups get pivoted translation and rotation keyframes; still groups may become UV-scroll
     * nodes instead. Returns the number of moving groups.
     */
    private int rigid(String base, List<List<float[]>> perFrame, int mat, float[] times, JsonArray kids) {
        int quads = perFrame.get(0).size() / 4;
        List<float[][]> tracks = new ArrayList<>();
        List<List<Integer>> groups = new ArrayList<>();
        List<Integer> loose = new ArrayList<>();
        // A quad joins the first existing group whose track matches within EPS, otherwise it
        // starts a new group.
        for (int q = 0; q < quads; q++) {
            float[][] tr = quadTrack(perFrame, q);
            // Quads with a degenerate basis in any frame have no track and are collected into one
            // final group that is never animated.
            if (tr == null) { loose.add(q); continue; }
            int g = -1;
            for (int i = 0; i < tracks.size(); i++)
                if (sameTrack(tracks.get(i), tr)) { g = i; break; }
            if (g < 0) { tracks.add(tr); groups.add(new ArrayList<>()); g = tracks.size() - 1; }
            groups.get(g).add(q);
        }
        if (!loose.isEmpty()) {
            tracks.add(null);
            groups.add(loose);
        }
        int animated = 0;
        for (int g = 0; g < groups.size(); g++) {
            float[][] tr = tracks.get(g);
            // Even a group with a track counts as still when no vertex moves at least QUIETA.
            boolean moves = tr != null && desplazamiento(perFrame, groups.get(g)) >= QUIETA;
            // Still groups whose UVs scroll are fully written by the helper, so they are skipped
            // here.
            if (!moves && times != null
                && quietasConTexturaQueCorre(base + "_p" + g, perFrame, groups.get(g), mat, times, kids)) continue;
            // For still groups the zero pivot leaves vertices unchanged.
            Vector3f pivot = moves ? pivot(tr) : new Vector3f();
            List<float[]> verts = new ArrayList<>();
            for (int q : groups.get(g))
                for (int k = 0; k < 4; k++) {
                    // Vertices come from frame 0, stored relative to the pivot so the node's
                    // translation and rotation can carry them.
                    float[] v = perFrame.get(0).get(q * 4 + k).clone();
                    v[0] -= pivot.x; v[1] -= pivot.y; v[2] -= pivot.z;
                    verts.add(v);
                }
            int node = meshNode(base + "_p" + g, verts, mat);
            kids.add(node);
            if (moves) {
                JsonObject nodeJson = glb.nodes.get(node).getAsJsonObject();
                JsonArray tj = new JsonArray();
                tj.add(pivot.x); tj.add(pivot.y); tj.add(pivot.z);
                // The rest translation is the pivot, which puts frame-0 vertices back at their
                // captured positions.
                nodeJson.add("translation", tj);
                animated++;
                float[] trans = new float[tr.length * 3];
                float[] rot = new float[tr.length * 4];
                Quaternionf prev = null;
                for (int i = 0; i < tr.length; i++) {
                    float[] m = tr[i];
                    Quaternionf q = new Matrix3f(m[0], m[1], m[2], m[3], m[4], m[5], m[6], m[7], m[8])
                        .getNormalizedRotation(new Quaternionf());
                    // q and −q are the same rotation; flipping to the same hemisphere as the
                    // previous key keeps linear interpolation from taking the long way round.
                    if (prev != null && prev.dot(q) < 0) q.set(-q.x, -q.y, -q.z, -q.w);
                    prev = q;
                    rot[i * 4] = q.x; rot[i * 4 + 1] = q.y; rot[i * 4 + 2] = q.z; rot[i * 4 + 3] = q.w;
                    // A vertex moves as v' = R·v + t. With vertices stored as v − p, the node must
                    // translate by R·p + t, so that R·(v − p) + R·p + t = R·v + t.
                    Vector3f rc = new Matrix3f(m[0], m[1], m[2], m[3], m[4], m[5], m[6], m[7], m[8]).transform(new Vector3f(pivot));
                    trans[i * 3] = rc.x + m[9]; trans[i * 3 + 1] = rc.y + m[10]; trans[i * 3 + 2] = rc.z + m[11];
                }
                // Translation and rotation are reduced separately, then both are written at the
                // union of kept indices, so the two channels share the same key times.
                int[] ti = union(KeyReducer.reduce(times, trans, 3, EPS), KeyReducer.reduceQuat(times, rot, EPS));
                keysSampled += times.length * 2;
                keysWritten += ti.length * 2;
                channel(node, "translation", glb.floats(KeyReducer.pick(times, 1, ti), 1, true, null),
                    glb.floats(KeyReducer.pick(trans, 3, ti), 3, false, null), "LINEAR");
                channel(node, "rotation", glb.floats(KeyReducer.pick(times, 1, ti), 1, true, null),
                    glb.floats(KeyReducer.pick(rot, 4, ti), 4, false, null), "LINEAR");
            }
        }
        return animated;
    }

    /**
     * Among still quads, finds those whose UVs shift uniformly over the frames and groups them by
     * identical shift sequences. Returns false when none scroll, leaving the caller to write a
     * plain mesh. Otherwise it writes all nodes itself and returns true.
     */
    private boolean quietasConTexturaQueCorre(String base, List<List<float[]>> perFrame, List<Integer> quads,
                                              int mat, float[] times, JsonArray kids) {
        List<float[]> claves = new ArrayList<>();
        List<List<Integer>> grupos = new ArrayList<>();
        List<Integer> quietas = new ArrayList<>();
        for (int q : quads) {
            float[] uv = corrimientoUv(perFrame, q);
            // Quads with no pure shift stay in one static node named `base`.
            if (uv == null) { quietas.add(q); continue; }
            int g = -1;
            for (int i = 0; i < claves.size(); i++) if (mismoCorrimiento(claves.get(i), uv)) { g = i; break; }
            if (g < 0) { claves.add(uv); grupos.add(new ArrayList<>()); g = grupos.size() - 1; }
            grupos.get(g).add(q);
        }
        // Without any scrolling group the caller writes the plain mesh, so nothing is added here.
        if (grupos.isEmpty()) return false;
        if (!quietas.isEmpty())
            kids.add(meshNode(base, carasDeLaPrimera(perFrame, quietas), mat));
        for (int i = 0; i < grupos.size(); i++) {
            int node = meshNode(base + "_uv" + i, carasDeLaPrimera(perFrame, grupos.get(i)), mat);
            kids.add(node);
            float[] uv = claves.get(i);
            JsonArray t = new JsonArray(), du = new JsonArray(), dv = new JsonArray();
            // Every sample time is written, without reduction, as the offset from frame 0 in the
            // node's extras.
            for (int k = 0; k < times.length; k++) {
                t.add(times[k]); du.add(uv[k * 2]); dv.add(uv[k * 2 + 1]);
            }
            JsonObject extras = new JsonObject();
            extras.add("welvezo_uv_t", t);
            extras.add("welvezo_uv_du", du);
            extras.add("welvezo_uv_dv", dv);
            glb.nodes.get(node).getAsJsonObject().add("extras", extras);
            texturasQueCorren++;
        }
        return true;
    }

    private static List<float[]> carasDeLaPrimera(List<List<float[]>> perFrame, List<Integer> quads) {
        List<float[]> verts = new ArrayList<>();
        for (int q : quads)
            for (int k = 0; k < 4; k++) verts.add(perFrame.get(0).get(q * 4 + k).clone());
        return verts;
    }

    /**
     * Returns the per-frame UV offset of a quad from frame 0 as interleaved (du, dv). Example: all
     * four corners +0.25 in V at frame 2 give out[4] = 0 and out[5] = 0.25.
     */
    private static float[] corrimientoUv(List<List<float[]>> perFrame, int q) {
        float[] out = new float[perFrame.size() * 2];
        boolean corre = false;
        List<float[]> f0 = perFrame.get(0);
        for (int k = 0; k < perFrame.size(); k++) {
            List<float[]> fk = perFrame.get(k);
            // Corner 0 sets the expected offset; the other three must match it within 1e-5.
            float du = fk.get(q * 4)[3] - f0.get(q * 4)[3];
            float dv = fk.get(q * 4)[4] - f0.get(q * 4)[4];
            // Any corner moving differently means a stretch or swap rather than a scroll, so the
            // quad is not a scroll.
            for (int j = 1; j < 4; j++)
                if (Math.abs(fk.get(q * 4 + j)[3] - f0.get(q * 4 + j)[3] - du) > 1e-5f
                    || Math.abs(fk.get(q * 4 + j)[4] - f0.get(q * 4 + j)[4] - dv) > 1e-5f) return null;
            out[k * 2] = du; out[k * 2 + 1] = dv;
            corre |= Math.abs(du) > 1e-6f || Math.abs(dv) > 1e-6f;
        }
        // Offsets that never exceed 1e-6 mean the UVs never moved, which also returns null.
        return corre ? out : null;
    }

    /**
     * Both arrays come from the same run, so they have the same length.
     */
    private static boolean mismoCorrimiento(float[] a, float[] b) {
        for (int i = 0; i < a.length; i++)
            if (Math.abs(a[i] - b[i]) > 1e-5f) return false;
        return true;
    }

    /**
     * Least-squares point that the frame transforms move least. With A = I − R, it solves Σ AᵀA·p
     * = Σ Aᵀ·t, the normal equations of minimising Σ|A·p − t|². For a hinge this gives the point
     * on the hinge axis nearest the origin.
     */
    private static Vector3f pivot(float[][] track) {
        Matrix3f a = new Matrix3f().zero();
        Vector3f b = new Vector3f();
        for (float[] m : track) {
            Matrix3f r = new Matrix3f(m[0], m[1], m[2], m[3], m[4], m[5], m[6], m[7], m[8]);
            // `ir` is I − R for this frame; frames with no rotation add nothing to `a`.
            Matrix3f ir = new Matrix3f().identity().sub(r);
            Matrix3f irt = new Matrix3f(ir).transpose();
            a.add(new Matrix3f(irt).mul(ir));
            b.add(irt.transform(new Vector3f(m[9], m[10], m[11])));
        }
        // The small diagonal term keeps `a` invertible when rotation is missing or about a single
        // axis, pulling the free direction toward the origin; pure translation therefore gives a
        // pivot of zero.
        a.m00 += 1e-4f; a.m11 += 1e-4f; a.m22 += 1e-4f;
        // If the system is still singular, the origin is used as the pivot.
        if (Math.abs(a.determinant()) < 1e-9f) return new Vector3f();
        return new Matrix3f(a).invert().transform(b);
    }

    /**
     * Per frame, finds the rotation R and translation t that carry the quad from frame 0 to frame
     * i, packed as 9 matrix entries plus t. Returns null if any frame's basis is degenerate. Frame
     * 0 always yields the identity with zero translation.
     */
    private static float[][] quadTrack(List<List<float[]>> perFrame, int q) {
        float[][] track = new float[perFrame.size()][];
        Matrix3f f0 = basis(perFrame.get(0), q);
        if (f0 == null) return null;
        Matrix3f f0t = new Matrix3f(f0).transpose();
        float[] a0 = perFrame.get(0).get(q * 4);
        for (int i = 0; i < perFrame.size(); i++) {
            Matrix3f fi = basis(perFrame.get(i), q);
            if (fi == null) return null;
            // R = Fi·F0ᵀ maps frame 0's orthonormal basis onto frame i's.
            Matrix3f r = new Matrix3f(fi).mul(f0t);
            float[] ai = perFrame.get(i).get(q * 4);
            Vector3f t = new Vector3f(a0[0], a0[1], a0[2]);
            r.transform(t);
            // Entries are in JOML field order, so `new Matrix3f(m[0] … m[8])` in `rigid` and
            // `pivot` rebuilds the same matrix; t is chosen so that R·a0 + t = ai.
            track[i] = new float[]{r.m00, r.m01, r.m02, r.m10, r.m11, r.m12, r.m20, r.m21, r.m22,
                ai[0] - t.x, ai[1] - t.y, ai[2] - t.z};
        }
        return track;
    }

    /**
     * Builds an orthonormal frame from the quad's edges from corner 0 to corners 1 and 3, using
     * Gram–Schmidt with a cross product for the third axis. The vectors become the matrix's
     * columns. Returns null when the quad collapses to a line or a point.
     */
    private static Matrix3f basis(List<float[]> verts, int q) {
        float[] a = verts.get(q * 4);
        float[] b = verts.get(q * 4 + 1);
        float[] c = verts.get(q * 4 + 3);
        Vector3f e1 = new Vector3f(b[0] - a[0], b[1] - a[1], b[2] - a[2]);
        Vector3f e2 = new Vector3f(c[0] - a[0], c[1] - a[1], c[2] - a[2]);
        // When corners 0 and 1 coincide, as in the repeated-vertex quads from `comoQuads`, corner
        // 2 supplies the first edge.
        if (e1.lengthSquared() < 1e-10f) {
            float[] d = verts.get(q * 4 + 2);
            e1 = new Vector3f(d[0] - a[0], d[1] - a[1], d[2] - a[2]);
        }
        if (e1.lengthSquared() < 1e-10f) return null;
        e1.normalize();
        // The second edge has its component along the first removed, so the two axes are
        // perpendicular.
        e2.sub(new Vector3f(e1).mul(e1.dot(e2)));
        if (e2.lengthSquared() < 1e-10f) return null;
        e2.normalize();
        return new Matrix3f(e1, e2, new Vector3f(e1).cross(e2));
    }

    /**
     * Both tracks cover the same frames; the nine rotation entries and the translation share the
     * same EPS tolerance.
     */
    private static boolean sameTrack(float[][] a, float[][] b) {
        for (int i = 0; i < a.length; i++)
            for (int k = 0; k < 12; k++)
                if (Math.abs(a[i][k] - b[i][k]) > EPS) return false;
        return true;
    }

    /**
     * Largest distance any vertex of the group moves from its frame-0 position, across all frames.
     */
    private static float desplazamiento(List<List<float[]>> perFrame, List<Integer> quads) {
        List<float[]> v0 = perFrame.get(0);
        float max = 0f;
        for (List<float[]> vi : perFrame)
            for (int q : quads)
                for (int k = q * 4; k < q * 4 + 4; k++) {
                    float[] a = v0.get(k), b = vi.get(k);
                    float dx = a[0] - b[0], dy = a[1] - b[1], dz = a[2] - b[2];
                    max = Math.max(max, dx * dx + dy * dy + dz * dz);
                }
        return (float) Math.sqrt(max);
    }

    /**
     * Merges two index lists as sorted lists and drops duplicates; the result is sorted only if
     * both inputs are. Example: [0,3,7] and [0,5,7] give [0,3,5,7].
     */
    private static int[] union(int[] a, int[] b) {
        int[] out = new int[a.length + b.length];
        int i = 0, j = 0, n = 0;
        while (i < a.length || j < b.length) {
            // Takes the smaller head, and advances both lists when they hold the same value.
            int x = j < b.length && (i >= a.length || a[i] > b[j]) ? b[j] : a[i];
            if (i < a.length && a[i] == x) i++;
            if (j < b.length && b[j] == x) j++;
            out[n++] = x;
        }
        return Arrays.copyOf(out, n);
    }

    /**
     * Appends a sampler and a channel pointing at it through `samplers.size() − 1`.
     */
    private void channel(int node, String path, int input, int output, String interp) {
        JsonObject s = new JsonObject();
        s.addProperty("input", input);
        s.addProperty("output", output);
        s.addProperty("interpolation", interp);
        samplers.add(s);
        JsonObject c = new JsonObject();
        c.addProperty("sampler", samplers.size() - 1);
        JsonObject target = new JsonObject();
        target.addProperty("node", node);
        target.addProperty("path", path);
        c.add("target", target);
        channels.add(c);
    }

    /**
     * Adds the scene's single animation and its root node. The animation is created only if
     * channels exist at call time, so the build methods must run first.
     */
    void finishScene() {
        if (!channels.isEmpty()) {
            JsonObject anim = new JsonObject();
            anim.addProperty("name", "mundo");
            anim.add("channels", channels);
            anim.add("samplers", samplers);
            glb.animations.add(anim);
        }
        // The root node is appended last, so its index is `glb.nodes.size() − 1`, and scene 0
        // refers to it.
        JsonObject root = new JsonObject();
        root.addProperty("name", "mundo");
        root.add("children", rootChildren);
        glb.nodes.add(root);
        JsonObject scene = new JsonObject();
        JsonArray sn = new JsonArray();
        sn.add(glb.nodes.size() - 1);
        scene.add("nodes", sn);
        JsonArray scenes = new JsonArray();
        scenes.add(scene);
        glb.root.add("scenes", scenes);
        glb.root.addProperty("scene", 0);
    }


    /**
     * sRGB byte to linear value, e.g. 255 → 1.0, 10 → 10/255/12.92 ≈ 0.00304, 128 → ≈ 0.216.
     */
    static final float[] SRGB_A_LINEAL = new float[256];

    static {
        for (int i = 0; i < 256; i++) {
            double c = i / 255.0;
            SRGB_A_LINEAL[i] = (float) (c <= 0.04045 ? c / 12.92 : Math.pow((c + 0.055) / 1.055, 2.4));
        }
    }

    /**
     * Converts quads into one glTF mesh and a node that references it, and returns the node index.
     * Vertex layout: 0–2 position, 3–4 UV, 5–7 normal, 8 ARGB bits stored as a float. The node is
     * not parented here; callers add it as a child or to `rootChildren`.
     */
    private int meshNode(String name, List<float[]> verts, int material) {
        // Only whole quads are kept; e.g. 6 vertices become 4.
        int n = verts.size() - verts.size() % 4;
        float[] pos = new float[n * 3], nor = new float[n * 3], uv = new float[n * 2], col = new float[n * 4];
        for (int i = 0; i < n; i++) {
            float[] v = verts.get(i);
            pos[i * 3] = v[0];
            pos[i * 3 + 1] = v[1];
            pos[i * 3 + 2] = v[2];
            float len = (float) Math.sqrt(v[5] * v[5] + v[6] * v[6] + v[7] * v[7]);
            // A zero-length normal becomes straight up (0,1,0).
            if (len < 1e-6f) {
                nor[i * 3 + 1] = 1f;
            } else {
                nor[i * 3] = v[5] / len;
                nor[i * 3 + 1] = v[6] / len;
                nor[i * 3 + 2] = v[7] / len;
            }
            uv[i * 2] = v[3];
            uv[i * 2 + 1] = v[4];
            // Colour is unpacked from raw bits; RGB go through the sRGB table and alpha stays
            // linear.
            int argb = Float.floatToRawIntBits(v[8]);
            col[i * 4] = SRGB_A_LINEAL[(argb >> 16) & 255];
            col[i * 4 + 1] = SRGB_A_LINEAL[(argb >> 8) & 255];
            col[i * 4 + 2] = SRGB_A_LINEAL[argb & 255];
            col[i * 4 + 3] = ((argb >>> 24) & 255) / 255f;
        }
        // Each quad becomes two triangles (0,1,2) and (0,2,3), sharing its four vertices.
        int[] idx = new int[n / 4 * 6];
        for (int q = 0; q < n / 4; q++) {
            int b = q * 4;
            idx[q * 6] = b;
            idx[q * 6 + 1] = b + 1;
            idx[q * 6 + 2] = b + 2;
            idx[q * 6 + 3] = b;
            idx[q * 6 + 4] = b + 2;
            idx[q * 6 + 5] = b + 3;
        }
        JsonObject attrs = new JsonObject();
        attrs.addProperty("POSITION", glb.floats(pos, 3, true, 34962));
        attrs.addProperty("NORMAL", glb.floats(nor, 3, false, 34962));
        attrs.addProperty("TEXCOORD_0", glb.floats(uv, 2, false, 34962));
        attrs.addProperty("COLOR_0", glb.floats(col, 4, false, 34962));
        JsonObject prim = new JsonObject();
        prim.add("attributes", attrs);
        prim.addProperty("indices", glb.indices(idx));
        prim.addProperty("material", material);
        JsonArray prims = new JsonArray();
        prims.add(prim);
        JsonObject mesh = new JsonObject();
        mesh.addProperty("name", name);
        mesh.add("primitives", prims);
        glb.meshes.add(mesh);
        JsonObject node = new JsonObject();
        node.addProperty("name", name);
        node.addProperty("mesh", glb.meshes.size() - 1);
        glb.nodes.add(node);
        return glb.nodes.size() - 1;
    }

    /**
     * Returns the material for a render pass, cached by texture and alpha mode.
     */
    private int material(RenderType type) {
        String tex = Buffers.textureOf(type);
        String name = Buffers.shortName(type);
        // Passes whose short name contains "translucent" blend, "cutout" or "entity" use alpha
        // masking, and all others are opaque.
        String mode = name.contains("translucent") ? "BLEND" : name.contains("cutout") || name.contains("entity") ? "MASK" : "OPAQUE";
        // A pass without a texture gets the key "null|MODE", so such passes share one material per
        // mode.
        String key = tex + "|" + mode;
        Integer existing = materials.get(key);
        if (existing != null) return existing;
        JsonObject m = new JsonObject();
        m.addProperty("name", (tex == null ? "sin_textura" : tex.replace(':', '_').replace('/', '_')) + "_" + mode.toLowerCase());
        JsonObject pbr = new JsonObject();
        pbr.addProperty("metallicFactor", 0);
        pbr.addProperty("roughnessFactor", 1);
        if (tex != null) {
            Integer ti = textureIndex.get(tex);
            // Each texture is embedded once; when it cannot be read nothing is cached, and the
            // material has no base colour texture.
            if (ti == null) {
                byte[] png = texture(tex);
                if (png != null) {
                    ti = glb.png(png, tex);
                    textureIndex.put(tex, ti);
                }
            }
            if (ti != null) {
                JsonObject t = new JsonObject();
                t.addProperty("index", ti);
                pbr.add("baseColorTexture", t);
            }
        }
        m.add("pbrMetallicRoughness", pbr);
        m.addProperty("alphaMode", mode);
        // Masked materials also render both sides, since cutout geometry such as leaves is seen
        // from both directions.
        if (mode.equals("MASK")) {
            m.addProperty("alphaCutoff", 0.1);
            m.addProperty("doubleSided", true);
        }
        glb.materials.add(m);
        materials.put(key, glb.materials.size() - 1);
        return glb.materials.size() - 1;
    }

    /**
     * Callers treat a null result as a missing texture.
     */
    private static byte[] texture(String tex) {
        return Textures.leer(tex);
    }

}
