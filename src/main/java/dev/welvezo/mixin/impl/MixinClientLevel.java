/*
 * Hooks the start of ClientLevel.sendBlockUpdated, so each block change the client applies reports
 * its position to WorldRecorder.bloqueCambio before the level handles it.
 */
package dev.welvezo.mixin.impl;

import dev.welvezo.world.WorldRecorder;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Cada bloque que cambia en el cliente avisa a la toma en curso. */
@Mixin(ClientLevel.class)
public abstract class MixinClientLevel {
    @Inject(method = "sendBlockUpdated", at = @At("HEAD"))
    private void welvezo$bloque(BlockPos pos, BlockState viejo, BlockState nuevo, int flags, CallbackInfo ci) {
        // Only the position is passed on; the old state, new state and flags are ignored here.
        WorldRecorder.bloqueCambio(pos);
    }
}
