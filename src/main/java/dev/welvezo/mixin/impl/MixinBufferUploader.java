package dev.welvezo.mixin.impl;

import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.MeshData;

import dev.welvezo.capture.SensorTandas;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Cada tanda que sube a la GPU, con el estado de render ya puesto, pasa por {@link SensorTandas#tanda}. */
@Mixin(BufferUploader.class)
public abstract class MixinBufferUploader {
    @Inject(method = "drawWithShader", at = @At("HEAD"))
    private static void welvezo$tanda(MeshData mesh, CallbackInfo ci) {
        SensorTandas.tanda(mesh);
    }
}
