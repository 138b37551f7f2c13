// Stand-in for net.minecraft.client.renderer.MultiBufferSource (WelveZo test host): hands out one vertex buffer per RenderType.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;

public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType renderType);

    static BufferSource immediate() {
        return new BufferSource();
    }

    /** Collects vertices per RenderType and draws each pass on endBatch, in order of first use. */
    class BufferSource implements MultiBufferSource {
        private final Map<RenderType, BufferBuilder> startedBuilders = new LinkedHashMap<>();

        @Override
        public VertexConsumer getBuffer(RenderType renderType) {
            return startedBuilders.computeIfAbsent(renderType, rt -> new BufferBuilder(rt.mode(), rt.format()));
        }

        public void endBatch() {
            for (Map.Entry<RenderType, BufferBuilder> e : startedBuilders.entrySet()) dibujar(e.getKey(), e.getValue());
            startedBuilders.clear();
        }

        public void endBatch(RenderType renderType) {
            BufferBuilder b = startedBuilders.remove(renderType);
            if (b != null) dibujar(renderType, b);
        }

        private static void dibujar(RenderType rt, BufferBuilder b) {
            MeshData mesh = b.build();
            if (mesh != null) rt.draw(mesh);
        }
    }
}
