// Stand-in for net.minecraft.client.renderer.texture.TextureAtlas (WelveZo test host): only the block atlas id; the atlas itself is the plain 16x16-tile PNG at that path, loaded like any texture.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;

public final class TextureAtlas {
    public static final ResourceLocation LOCATION_BLOCKS = ResourceLocation.withDefaultNamespace("textures/atlas/blocks.png");

    private TextureAtlas() {
    }
}
