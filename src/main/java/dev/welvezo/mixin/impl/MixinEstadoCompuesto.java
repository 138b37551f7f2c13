package dev.welvezo.mixin.impl;

import dev.welvezo.mixin.AccesoEstadoCompuesto;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

/**
 * Pone {@link AccesoEstadoCompuesto} en el estado compuesto. Los campos se toman con su tipo exacto
 * (así los busca Mixin) y se devuelven como Object.
 */
@Mixin(RenderType.CompositeState.class)
public abstract class MixinEstadoCompuesto implements AccesoEstadoCompuesto {
    @Shadow @Final private RenderStateShard.EmptyTextureStateShard textureState;
    @Shadow @Final private RenderStateShard.ShaderStateShard shaderState;

    @Override
    public Object welvezo$textura() {
        return textureState;
    }

    @Override
    public Object welvezo$shader() {
        return shaderState;
    }
}
