// Stand-in for net.minecraft.client.renderer.texture.TextureManager (WelveZo test host): textures by id, loaded from resources on first use.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TextureManager {
    private static final Logger LOG = LoggerFactory.getLogger("TextureManager");

    /** Every registered texture; read by reflection, so it must stay declared here. */
    private final Map<ResourceLocation, AbstractTexture> byPath = new HashMap<>();
    private final Map<String, Integer> prefixRegister = new HashMap<>();
    private final ResourceManager resourceManager;

    public TextureManager() {
        this(new ResourceManager());
    }

    public TextureManager(ResourceManager resourceManager) {
        this.resourceManager = resourceManager;
    }

    /**
     * Loads the texture and stores it under the id, closing one it replaces. A texture that fails to load is
     * stored as the missing-texture checker instead.
     */
    public void register(ResourceLocation loc, AbstractTexture textura) {
        try {
            textura.load(resourceManager);
        } catch (IOException e) {
            LOG.warn("Failed to load texture: {} ({})", loc, e.toString());
            textura.close();
            textura = new DynamicTexture(cuadriculaFaltante(16));
        }
        AbstractTexture vieja = byPath.put(loc, textura);
        if (vieja != null && vieja != textura) vieja.close();
    }

    /** Registers under {@code minecraft:dynamic/<prefix>_<n>} and returns that id. */
    public ResourceLocation register(String prefix, DynamicTexture textura) {
        int n = prefixRegister.merge(prefix, 1, Integer::sum);
        ResourceLocation loc = ResourceLocation.withDefaultNamespace(String.format("dynamic/%s_%d", prefix, n));
        register(loc, textura);
        return loc;
    }

    /** The texture under the id, loading it from resources (as a SimpleTexture) when absent. */
    public AbstractTexture getTexture(ResourceLocation loc) {
        AbstractTexture t = byPath.get(loc);
        if (t == null) {
            register(loc, new SimpleTexture(loc));
            t = byPath.get(loc);
        }
        return t;
    }

    /** The texture under the id without loading anything. */
    public AbstractTexture getTexture(ResourceLocation loc, AbstractTexture porDefecto) {
        return byPath.getOrDefault(loc, porDefecto);
    }

    public void release(ResourceLocation loc) {
        AbstractTexture t = byPath.remove(loc);
        if (t != null) t.close();
    }

    /** Magenta and black squares, the look of a missing texture. */
    private static NativeImage cuadriculaFaltante(int lado) {
        NativeImage img = new NativeImage(lado, lado, false);
        for (int y = 0; y < lado; y++)
            for (int x = 0; x < lado; x++)
                img.setPixelRGBA(x, y, (x < lado / 2) != (y < lado / 2) ? 0xFF000000 : 0xFFF800F8);
        return img;
    }
}
