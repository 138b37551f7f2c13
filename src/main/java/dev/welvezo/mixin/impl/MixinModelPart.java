package dev.welvezo.mixin.impl;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.welvezo.capture.Ganchos;
import dev.welvezo.capture.PartNamer;

import net.minecraft.client.model.geom.ModelPart;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Cada entrada en {@code ModelPart.render} se cuenta, y su {@code pushPose} se anuncia con la pieza
 * y su nombre (una pieza oculta o vacía no hace push, y no deja anuncio colgado).
 */
@Mixin(ModelPart.class)
public abstract class MixinModelPart {
    @Inject(method = "render(Lcom/mojang/blaze3d/vertex/PoseStack;Lcom/mojang/blaze3d/vertex/VertexConsumer;III)V",
            at = @At("HEAD"))
    private void welvezo$contar(PoseStack pose, VertexConsumer buffer, int light, int overlay, int color,
            CallbackInfo ci) {
        PartNamer.contarAviso();
    }

    @Inject(method = "render(Lcom/mojang/blaze3d/vertex/PoseStack;Lcom/mojang/blaze3d/vertex/VertexConsumer;III)V",
            at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/vertex/PoseStack;pushPose()V"))
    private void welvezo$anunciar(PoseStack pose, VertexConsumer buffer, int light, int overlay, int color,
            CallbackInfo ci) {
        Ganchos.anunciarPieza((ModelPart) (Object) this, pose);
    }
}
