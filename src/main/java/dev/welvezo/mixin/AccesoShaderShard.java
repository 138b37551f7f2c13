package dev.welvezo.mixin;

import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.client.renderer.ShaderInstance;

/** El shader de un {@code RenderStateShard.ShaderStateShard} (lo implementa {@code impl.MixinShaderShard}). */
public interface AccesoShaderShard {
    Optional<Supplier<ShaderInstance>> welvezo$shader();
}
