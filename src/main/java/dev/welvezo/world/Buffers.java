package dev.welvezo.world;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.welvezo.capture.CaptureExtractor;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;

/** Malla del mundo por pase: un {@link Sink} por {@link RenderType}, en orden de primer uso. */
public final class Buffers implements MultiBufferSource {

    public final Map<RenderType, Sink> sinks = new LinkedHashMap<>();

    @Override
    public VertexConsumer getBuffer(RenderType renderType) {
        return sinks.computeIfAbsent(renderType, rt -> new Sink());
    }

    /** Vértices de todos los pases; 0 = nada dibujado. */
    public int vertexCount() {
        int n = 0;
        for (Sink s : sinks.values()) n += s.vertices.size();
        return n;
    }

    /** {@code RenderType[xxx:...]} → {@code xxx}. */
    public static String shortName(RenderType type) {
        return CaptureExtractor.shortName(type);
    }

    /** Textura del pase, o null. */
    public static String textureOf(RenderType type) {
        return CaptureExtractor.textureOf(type);
    }
}
