/*
 * Exposes the private shader field of RenderStateShard.ShaderStateShard through AccesoShaderShard;
 * the target is named by string because that class is protected.
 */
package dev.welvezo.mixin.impl;

import dev.welvezo.mixin.AccesoShaderShard;

import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.client.renderer.ShaderInstance;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

/** Pone {@link AccesoShaderShard} en el fragmento de shader (clase protegida: destino por nombre). */
@Mixin(targets = "net.minecraft.client.renderer.RenderStateShard$ShaderStateShard")
public abstract class MixinShaderShard implements AccesoShaderShard {
    /**
     * Shadow matches the real field by name and exact type, so both must stay as declared.
     */
    @Shadow @Final private Optional<Supplier<ShaderInstance>> shader;

    @Override
    public Optional<Supplier<ShaderInstance>> welvezo$shader() {
        // Returns the shard's own Optional, which may be empty.
        return shader;
    }
}
