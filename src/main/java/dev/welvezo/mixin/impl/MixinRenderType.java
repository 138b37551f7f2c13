/*
 * Brackets RenderType.draw with SensorTandas.empiezaTipo and terminaTipo, so the batches that
 * MixinBufferUploader sees during that draw can be tied to the RenderType that issued them.
 */
package dev.welvezo.mixin.impl;

import com.mojang.blaze3d.vertex.MeshData;

import dev.welvezo.capture.SensorTandas;

import net.minecraft.client.renderer.RenderType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Las tandas dibujadas dentro de {@code RenderType.draw} se anotan con ese RenderType. */
@Mixin(RenderType.class)
public abstract class MixinRenderType {
    @Inject(method = "draw", at = @At("HEAD"))
    private void welvezo$empieza(MeshData mesh, CallbackInfo ci) {
        // The cast through Object is needed because the mixin class is not a RenderType to the
        // compiler.
        SensorTandas.empiezaTipo((RenderType) (Object) this);
    }

    /**
     * RETURN fires on normal returns only; if draw throws, terminaTipo does not run.
     */
    @Inject(method = "draw", at = @At("RETURN"))
    private void welvezo$termina(MeshData mesh, CallbackInfo ci) {
        SensorTandas.terminaTipo();
    }
}
