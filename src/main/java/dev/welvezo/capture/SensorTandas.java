/*
 * Records every draw in exactly one rendered frame. `armar` only raises a flag. At the next
 * `RenderFrameEvent.Pre` measuring starts and earlier results are cleared; at the following Pre it
 * stops. While measuring, stage events update `fase`, and each `tanda(mesh)` call snapshots
 * RenderSystem state and vertex statistics for that draw. The `empiezaTipo`/`terminaTipo` calls
 * tell `tanda` which RenderType is being drawn. `aporte`, called from `SensorDibujo.terminar`,
 * sums per-entity-type vertex counts that are attached to matching draws. `resumen` hands back the
 * list of recorded draws.
 */
package dev.welvezo.capture;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexFormatElement;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4fc;
import org.joml.Vector3f;

/**
 * Durante un cuadro armado, anota cada tanda dibujada: el estado vivo de
 * RenderSystem, estadísticas de sus vértices y cuántos vértices aportó cada
 * tipo de entidad a su RenderType.
 */
@EventBusSubscriber(modid = "welvezo2", value = Dist.CLIENT)
public final class SensorTandas {
    private SensorTandas() {}

    /** Armado: medir el próximo cuadro. Midiendo: el cuadro en curso se mide. */
    private static boolean armado;
    /**
     * True only between two consecutive frame starts.
     */
    private static boolean midiendo;

    /**
     * Takes effect at the next frame start, not at once.
     */
    public static void armar() { armado = true; }

    public static boolean midiendo() { return midiendo; }

    /** La etapa de render actual del cuadro medido. */
    private static String fase = "antes_del_nivel";
    /**
     * One ordered map per draw. It is cleared only when a new measurement begins, so the last
     * frame's data stays readable.
     */
    private static final List<Map<String, Object>> TANDAS = new ArrayList<>();

    @SubscribeEvent
    public static void alEmpezarCuadro(RenderFrameEvent.Pre e) {
        // Stopping comes before arming. If `armar` was called during a measured frame, the very
        // next frame is measured too. Trace: at frame N's Pre, armado becomes midiendo; at N+1's
        // Pre, midiendo turns off and stays off.
        if (midiendo) {
            // Solo se mide un cuadro.
            midiendo = false;
        }
        if (armado) {
            armado = false;
            midiendo = true;
            TANDAS.clear();
            APORTES.clear();
            // Forces the texture map to be rebuilt from the TextureManager on first use in this
            // measurement.
            texturasPorId = null;
        }
        // Reset every frame. It stays as the label until the first stage event arrives.
        fase = "cuadro_antes_de_after_sky";
    }

    @SubscribeEvent
    public static void alPasarEtapa(RenderLevelStageEvent e) {
        if (midiendo) fase = e.getStage().toString();
    }

    /** Anota una tanda con el estado de render vigente. */
    public static void tanda(MeshData mesh) {
        // Outside a measured frame nothing is built, so the hook costs almost nothing.
        if (!midiendo) return;
        Map<String, Object> t = new LinkedHashMap<>();
        // This is the 0-based index the entry will have once it is added.
        t.put("orden", TANDAS.size());
        t.put("fase", fase);
        // Null when the draw happens outside an `empiezaTipo`/`terminaTipo` pair.
        t.put("render_type", tipoActual == null ? null : corto(tipoActual));
        ShaderInstance sh = RenderSystem.getShader();
        t.put("shader", sh == null ? null : sh.getName());
        MeshData.DrawState ds = mesh.drawState();
        t.put("modo", ds.mode().toString());
        t.put("vertices", ds.vertexCount());
        VertexFormat f = ds.format();
        t.put("formato", f.getElementAttributeNames().toString());
        List<String> tex = new ArrayList<>();
        // Samples texture units 0 to 11. An id of 0 means nothing is bound there and is skipped.
        // Entries look like "0=" followed by a location, or like "0=gl#5" when the id is unknown.
        for (int i = 0; i < 12; i++) {
            int id = RenderSystem.getShaderTexture(i);
            if (id != 0) tex.add(i + "=" + textura(id));
        }
        t.put("texturas", tex);
        // The array is cloned so that later changes to the shader colour cannot alter this record.
        t.put("color_modulador", RenderSystem.getShaderColor().clone());
        t.put("niebla", new float[]{
                RenderSystem.getShaderFogStart(),
                RenderSystem.getShaderFogEnd()});
        t.put("niebla_color", RenderSystem.getShaderFogColor().clone());
        t.put("luces", luces());
        t.put("game_time", RenderSystem.getShaderGameTime());
        // ¿la matriz de textura toca algo? identidad => no escala las UV.
        t.put("texture_mat_identidad",
                (RenderSystem.getTextureMatrix().properties()
                        & Matrix4fc.PROPERTY_IDENTITY) != 0);
        // A failed buffer read is stored on the entry instead of aborting it. The draw is still
        // recorded.
        try {
            estadisticas(mesh, f, t);
        } catch (RuntimeException ex) {
            t.put("error_lectura", ex.toString());
        }
        if (tipoActual != null) {
            Map<String, Integer> ap = APORTES.get(corto(tipoActual));
            // Copied so that later `aporte` calls in the same frame leave this entry unchanged.
            if (ap != null) t.put("aportes_entidades", new HashMap<>(ap));
        }
        TANDAS.add(t);
    }

    private static void estadisticas(MeshData mesh,
                                     VertexFormat f,
                                     Map<String, Object> t) {
        // Reads use absolute indices from the buffer's current position, so the position never
        // moves.
        ByteBuffer b = mesh.vertexBuffer();
        int stride = f.getVertexSize();
        int n = mesh.drawState().vertexCount();
        // An offset of -1 marks a format element the format lacks.
        int oColor = f.contains(VertexFormatElement.COLOR)
                ? f.getOffset(VertexFormatElement.COLOR) : -1;
        int oUv1 = f.contains(VertexFormatElement.UV1)
                ? f.getOffset(VertexFormatElement.UV1) : -1;
        int oUv2 = f.contains(VertexFormatElement.UV2)
                ? f.getOffset(VertexFormatElement.UV2) : -1;
        Set<Integer> colores = new HashSet<>();
        Set<Integer> overlays = new HashSet<>();
        // Sentinel values. If maxBloque is still -1 afterwards, no light was read.
        int minBloque = 999, maxBloque = -1, minCielo = 999, maxCielo = -1;
        int base = b.position();
        for (int i = 0; i < n; i++) {
            // Example: with a stride of 32, vertex 2 starts 64 bytes past base.
            int p = base + i * stride;
            // The set is capped at 64, so colores_distintos saturates at 64.
            if (oColor >= 0 && colores.size() < 64) colores.add(b.getInt(p + oColor));
            if (oUv1 >= 0 && overlays.size() < 32)
                overlays.add((b.getShort(p + oUv1) & 0xffff) | (b.getShort(p + oUv1 + 2) & 0xffff) << 16);
            if (oUv2 >= 0) {
                // Drops the low 4 bits of the light coordinate. For example, 240 becomes level 15.
                int bl = (b.getShort(p + oUv2) & 0xffff) >> 4;
                int ci = (b.getShort(p + oUv2 + 2) & 0xffff) >> 4;
                minBloque = Math.min(minBloque, bl); maxBloque = Math.max(maxBloque, bl);
                minCielo = Math.min(minCielo, ci); maxCielo = Math.max(maxCielo, ci);
            }
        }
        if (oColor >= 0) {
            List<String> cs = new ArrayList<>();
            for (int c : colores) {
                // The int is printed low byte first: 0xFF102030 prints as 302010ff.
                cs.add(String.format("%02x%02x%02x%02x",
                        c & 0xff, c >> 8 & 0xff, c >> 16 & 0xff, c >>> 24));
                // Only 8 samples are printed, in HashSet iteration order.
                if (cs.size() >= 8) break;
            }
            t.put("colores_distintos", colores.size());
            t.put("colores_ejemplo", cs); // RGBA
        }
        if (oUv1 >= 0) {
            List<String> os = new ArrayList<>();
            for (int o : overlays) os.add((o & 0xffff) + "," + (o >>> 16));
            t.put("overlays", os); // U,V
        }
        // An empty mesh (n = 0) reports no light ranges.
        if (oUv2 >= 0 && maxBloque >= 0) {
            t.put("luz_bloque", new int[]{minBloque, maxBloque});
            t.put("luz_cielo", new int[]{minCielo, maxCielo});
        }
    }

    /** Las direcciones de luz del shader, leídas por reflexión. */
    private static Object luces() {
        try {
            Field fl = RenderSystem.class
                    .getDeclaredField("shaderLightDirections");
            fl.setAccessible(true);
            Vector3f[] v = (Vector3f[]) fl.get(null);
            List<float[]> out = new ArrayList<>();
            for (Vector3f x : v)
                out.add(x == null ? null : new float[]{x.x, x.y, x.z});
            return out;
        } catch (ReflectiveOperationException | RuntimeException ex) {
            return ex.toString();
        }
    }

    /** Id de textura GL -> ubicación, leído del TextureManager una vez por medición. */
    private static Map<Integer, String> texturasPorId;

    /** corto(RenderType) -> {tipo de entidad: vértices aportados}. */
    private static final Map<String, Map<String, Integer>> APORTES = new HashMap<>();

    /** El RenderType que se está dibujando, o null si no se conoce. */
    private static RenderType tipoActual;

    /**
     * Stays set until `terminaTipo` runs; every `tanda` in between uses it.
     */
    public static void empiezaTipo(RenderType rt) { tipoActual = rt; }

    public static void terminaTipo() { tipoActual = null; }

    /** Suma n vértices de un tipo de entidad al RenderType dado. */
    public static void aporte(RenderType rt, String tipoEntidad, int n) {
        // Contributions are ignored when not measuring, and counts of zero or less are dropped.
        if (!midiendo || n <= 0) return;
        // Sums repeat contributions. Two entities of the same type giving 300 vertices each under
        // one key add up to 600.
        APORTES.computeIfAbsent(corto(rt), k -> new HashMap<>())
                .merge(tipoEntidad, n, Integer::sum);
    }

    private static String textura(int id) {
        // Built once per measurement, mapping GL id to resource location. If reflection fails, the
        // map holds only -1 with the error text.
        if (texturasPorId == null) {
            texturasPorId = new HashMap<>();
            try {
                TextureManager tm =
                        Minecraft.getInstance().getTextureManager();
                Field f = tm.getClass().getDeclaredField("byPath");
                f.setAccessible(true);
                @SuppressWarnings("unchecked")
                Map<ResourceLocation, AbstractTexture> m =
                        (Map) f.get(tm);
                for (var e : m.entrySet())
                    texturasPorId.put(e.getValue().getId(), e.getKey().toString());
            } catch (ReflectiveOperationException | RuntimeException ex) {
                // El error queda visible en el mapa en vez de silenciarse.
                texturasPorId.put(-1, ex.toString());
            }
        }
        // An unknown id falls back to its number, so id 7 becomes "gl#7".
        return texturasPorId.getOrDefault(id, "gl#" + id);
    }

    /** Nombre del RenderType (hasta el primer ':') y, si la tiene, su textura. */
    private static String corto(RenderType rt) {
        String s = String.valueOf(rt);
        int i = s.indexOf(':');
        // 11 is the length of "RenderType[". So "RenderType[entity_solid:..." shortens to
        // "entity_solid".
        String nombre = s.startsWith("RenderType[") && i > 0 ? s.substring(11, i) : s;
        String tex = CaptureExtractor.textureOf(rt);
        return tex == null ? nombre : nombre + "|" + tex;
    }

    public static List<Map<String, Object>> resumen() {
        // Returns the live list, not a copy; the next measurement's clear empties it.
        return TANDAS;
    }
}
