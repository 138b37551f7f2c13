/*
 * Takes over the start of each entity draw: Ganchos.dibujoDeEntidad gets the entity, its position
 * and buffers, plus a callback that runs the same render again with a pose stack and buffer source
 * of its choosing. If it returns true, the normal draw is skipped.
 */
package dev.welvezo.mixin.impl;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.welvezo.capture.Ganchos;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** El dibujo de cada entidad pasa por {@link Ganchos#dibujoDeEntidad}, que lo lee mientras se hace. */
@Mixin(EntityRenderDispatcher.class)
public abstract class MixinEntityRenderDispatcher {
    /**
     * The full descriptor picks the overload with yaw, partial tick and light, and cancellable =
     * true is what allows ci.cancel() below.
     */
    @Inject(method = "render(Lnet/minecraft/world/entity/Entity;DDDFFLcom/mojang/blaze3d/vertex/PoseStack;"
            + "Lnet/minecraft/client/renderer/MultiBufferSource;I)V", at = @At("HEAD"), cancellable = true)
    private void welvezo$leer(Entity entity, double x, double y, double z, float yaw, float partial,
            PoseStack pose, MultiBufferSource buffers, int light, CallbackInfo ci) {
        // The lambda calls render on this same dispatcher, so this hook fires again for that
        // nested call and it also goes through Ganchos.
        if (Ganchos.dibujoDeEntidad(entity, x, y, z, partial, pose, buffers, (p, b) ->
                ((EntityRenderDispatcher) (Object) this).render(entity, x, y, z, yaw, partial, p, b, light)))
            ci.cancel();
    }
}
