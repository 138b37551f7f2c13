// Stand-in for net.minecraft.client.renderer.texture.DynamicTexture (WelveZo test host): a texture over a NativeImage the caller draws into.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.server.packs.resources.ResourceManager;

public class DynamicTexture extends AbstractTexture {
    private NativeImage pixels;

    public DynamicTexture(NativeImage pixels) {
        this.pixels = pixels;
        subir(pixels);
    }

    @Override
    public void load(ResourceManager recursos) {
    }

    /** Sends the current pixels to the texture. */
    public void upload() {
        if (pixels != null) {
            bind();
            pixels.upload(0, 0, 0, false);
        }
    }

    public NativeImage getPixels() {
        return pixels;
    }

    @Override
    public void close() {
        if (pixels != null) {
            pixels.close();
            pixels = null;
        }
        releaseId();
    }
}
