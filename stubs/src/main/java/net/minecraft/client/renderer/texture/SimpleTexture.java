// Stand-in for net.minecraft.client.renderer.texture.SimpleTexture (WelveZo test host): a texture loaded from a PNG resource.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.io.InputStream;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

/**
 * Uploads the PNG, skipping the metadata blur and clamp the game applies.
 */
public class SimpleTexture extends AbstractTexture {
    protected final ResourceLocation location;

    public SimpleTexture(ResourceLocation location) {
        this.location = location;
    }

    @Override
    public void load(ResourceManager recursos) throws IOException {
        try (InputStream in = recursos.getResourceOrThrow(location).open(); NativeImage img = NativeImage.read(in)) {
            subir(img);
        }
    }
}
