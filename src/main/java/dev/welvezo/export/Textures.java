package dev.welvezo.export;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import dev.welvezo.WelveZo;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;

/**
 * Fuente de texturas de una exportación: el PNG de cada textura se lee una sola vez (del paquete de
 * recursos o, si es un atlas o una textura dinámica, bajado de la GPU) y queda guardado por id, junto
 * con los recortes de atlas ya hechos. Una misma instancia sirve a todos los mobs de una escena.
 */
public class Textures implements GlbExporter.TextureSource {
    /** Id de textura → PNG, o null si no se encontró (tampoco se vuelve a buscar). */
    private final Map<String, byte[]> leidas = new LinkedHashMap<>();
    private final Map<String, GlbExporter.Recorte> recortes = new HashMap<>();
    public int bajadasGpu;
    public int recortesHechos;
    public int recortesReusados;

    @Override
    public byte[] read(String source) {
        if (leidas.containsKey(source)) return leidas.get(source);
        byte[] png = leer(source, this);
        if (png == null) WelveZo.LOG.warn("textura {} no encontrada", source);
        leidas.put(source, png);
        return png;
    }

    @Override
    public GlbExporter.Recorte recorte(String clave) {
        GlbExporter.Recorte r = recortes.get(clave);
        if (r != null) recortesReusados++;
        return r;
    }

    @Override
    public void guardarRecorte(String clave, GlbExporter.Recorte r) {
        recortes.put(clave, r);
        recortesHechos++;
    }

    /**
     * Escribe en {@code dir} cada textura leída como PNG suelto, con el nombre de su archivo
     * ({@code cow.png}); si dos comparten nombre, la segunda lleva el id entero.
     */
    public void writeLoose(Path dir) throws IOException {
        Files.createDirectories(dir);
        Set<String> usados = new HashSet<>();
        for (Map.Entry<String, byte[]> t : leidas.entrySet()) {
            if (t.getValue() == null) continue;
            String id = t.getKey();
            String nombre = id.substring(Math.max(id.lastIndexOf('/'), id.lastIndexOf(':')) + 1);
            if (!usados.add(nombre)) nombre = id.replace(':', '_').replace('/', '_');
            Files.write(dir.resolve(nombre), t.getValue());
        }
    }

    /** Texturas leídas que existían. */
    public int count() {
        return (int) leidas.values().stream().filter(p -> p != null).count();
    }

    /**
     * PNG de una textura, o null si no está o falla (la falla queda en el log). Primero el paquete
     * de recursos; si no, la textura registrada se baja de la GPU, lo que la enlaza y por eso pide el
     * hilo que tiene el contexto GL.
     */
    public static byte[] leer(String tex) {
        return leer(tex, null);
    }

    private static byte[] leer(String tex, Textures cuenta) {
        ResourceLocation loc = ResourceLocation.tryParse(tex);
        if (loc == null) return null;
        Minecraft mc = Minecraft.getInstance();
        try {
            Optional<Resource> res = mc.getResourceManager().getResource(loc);
            if (res.isPresent())
                try (InputStream in = res.get().open()) {
                    return in.readAllBytes();
                }
            AbstractTexture at = mc.getTextureManager().getTexture(loc, null);
            if (at == null) return null;
            RenderSystem.bindTexture(at.getId());
            // Ancho y alto del nivel 0 de la textura recién enlazada; 0 o menos es que no tiene nada.
            int w = GlStateManager._getTexLevelParameter(3553, 0, 4096);
            int h = GlStateManager._getTexLevelParameter(3553, 0, 4097);
            if (w <= 0 || h <= 0) return null;
            try (NativeImage img = new NativeImage(w, h, false)) {
                img.downloadTexture(0, false);
                if (cuenta != null) cuenta.bajadasGpu++;
                return img.asByteArray();
            }
        } catch (Exception e) {
            WelveZo.LOG.warn("textura {}: {}", tex, e.toString());
            return null;
        }
    }
}
