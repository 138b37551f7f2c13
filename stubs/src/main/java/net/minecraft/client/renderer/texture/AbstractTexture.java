// Stand-in for net.minecraft.client.renderer.texture.AbstractTexture (WelveZo test host): a texture object with a lazily made GL id.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;

import net.minecraft.server.packs.resources.ResourceManager;

public abstract class AbstractTexture implements AutoCloseable {
    protected int id = -1;

    public int getId() {
        if (id == -1) id = GlStateManager._genTexture();
        return id;
    }

    public void releaseId() {
        if (id != -1) {
            GlStateManager._deleteTexture(id);
            id = -1;
        }
    }

    public abstract void load(ResourceManager recursos) throws IOException;

    public void bind() {
        GlStateManager._bindTexture(getId());
    }

    /** Binds this texture and gives it blank storage of w x h. */
    protected void prepararImagen(int w, int h) {
        bind();
        GlStateManager._texImage2D(GlStateManager.GL_TEXTURE_2D, 0, 6408, w, h, 0, 6408, 5121, null);
    }

    /** Binds this texture, gives it storage the size of the image and uploads the image. */
    protected void subir(NativeImage img) {
        prepararImagen(img.getWidth(), img.getHeight());
        img.upload(0, 0, 0, false);
    }

    @Override
    public void close() {
        releaseId();
    }
}
