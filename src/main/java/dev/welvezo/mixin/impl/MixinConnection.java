package dev.welvezo.mixin.impl;

import dev.welvezo.capture.Ganchos;

import net.minecraft.network.Connection;
import net.minecraft.network.PacketListener;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Cada paquete que la conexión entrega al cliente en juego va a {@link Ganchos#paquete}; un bundle
 * llega entero, una vez. Corre en el hilo de la red. En un mundo propio el servidor integrado
 * recibe por otra conexión igual: esos paquetes no son del cliente y no se anotan.
 */
@Mixin(Connection.class)
public abstract class MixinConnection {
    @Inject(method = "genericsFtw", at = @At("HEAD"))
    private static void welvezo$anotar(Packet<?> packet, PacketListener listener, CallbackInfo ci) {
        if (listener instanceof ClientGamePacketListener) Ganchos.paquete(packet);
    }
}
