/*
 * Exposes the private texture field of RenderStateShard.TextureStateShard through
 * AccesoTexturaShard, for callers that reach the shard through
 * AccesoEstadoCompuesto.welvezo$textura.
 */
package dev.welvezo.mixin.impl;

import dev.welvezo.mixin.AccesoTexturaShard;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

/** Pone {@link AccesoTexturaShard} en el fragmento de textura. */
@Mixin(targets = "net.minecraft.client.renderer.RenderStateShard$TextureStateShard")
public abstract class MixinTexturaShard implements AccesoTexturaShard {
    /**
     * Name and type must match the shadowed field exactly.
     */
    @Shadow @Final private Optional<ResourceLocation> texture;

    @Override
    public Optional<ResourceLocation> welvezo$textura() {
        // An empty Optional means this shard carries no texture location.
        return texture;
    }
}
