package dev.welvezo.mixin.impl;

import dev.welvezo.mixin.AccesoRenderTypeCompuesto;

import net.minecraft.client.renderer.RenderType;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

/** Pone {@link AccesoRenderTypeCompuesto} en el RenderType compuesto (clase no pública: destino por nombre). */
@Mixin(targets = "net.minecraft.client.renderer.RenderType$CompositeRenderType")
public abstract class MixinRenderTypeCompuesto implements AccesoRenderTypeCompuesto {
    @Shadow @Final private RenderType.CompositeState state;

    @Override
    public Object welvezo$estado() {
        return state;
    }
}
