package dev.welvezo.capture;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.MeshData;

import dev.welvezo.Cliente;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.entity.Entity;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SensorTandasTest {

    @TempDir
    Path juego;

    /** RenderType.draw con los ganchos de MixinRenderType (entrada y salida) y MixinBufferUploader. */
    static void dibujarTanda(RenderType rt, MeshData mesh) {
        SensorTandas.empiezaTipo(rt);
        rt.setupRenderState();
        SensorTandas.tanda(mesh);
        BufferUploader.drawWithShader(mesh);
        rt.clearRenderState();
        SensorTandas.terminaTipo();
    }

    @Test
    void cadaTandaSumaLoQueAportoCadaTipoDeEntidad() throws Exception {
        Cliente c = Cliente.arrancar(juego);
        c.jugar("play", "chat /summon minecraft:cow ~3 ~ ~", "chat /summon minecraft:cow ~-3 ~ ~",
                "chat /summon minecraft:sheep ~ ~ ~3", "tick 1");
        Minecraft mc = Minecraft.getInstance();
        SensorDibujo.grabando(true);
        SensorTandas.armar();
        c.jugar("tick 1");
        assertTrue(SensorTandas.midiendo());

        Map<RenderType, BufferBuilder> lotes = new LinkedHashMap<>();
        MultiBufferSource fuente = rt -> lotes.computeIfAbsent(rt, k -> new BufferBuilder(k.mode(), k.format()));
        for (Entity e : mc.level.entitiesForRendering())
            if (e != mc.player) SensorDibujoTest.dibujar(e, fuente);
        lotes.forEach((rt, b) -> dibujarTanda(rt, b.build()));

        List<Map<String, Object>> tandas = SensorTandas.resumen();
        Map<String, Object> vertices = new TreeMap<>(), aportes = new TreeMap<>();
        for (Map<String, Object> t : tandas) {
            vertices.put((String) t.get("render_type"), t.get("vertices"));
            aportes.put((String) t.get("render_type"), t.get("aportes_entidades"));
        }
        String vaca = "entity_cutout_no_cull|minecraft:textures/entity/cow/cow.png";
        String oveja = "entity_cutout_no_cull|minecraft:textures/entity/sheep/sheep.png";
        assertEquals(Map.of(vaca, 2 * 192, oveja, 144), vertices);
        assertEquals(Map.of(vaca, Map.of("minecraft:cow", 2 * 192), oveja, Map.of("minecraft:sheep", 144)), aportes);
    }
}
