package dev.welvezo.mixin;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

/** La textura de un {@code RenderStateShard.TextureStateShard} (lo implementa {@code impl.MixinTexturaShard}). */
public interface AccesoTexturaShard {
    Optional<ResourceLocation> welvezo$textura();
}
