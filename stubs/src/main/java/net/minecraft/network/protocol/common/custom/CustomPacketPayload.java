// Stand-in for net.minecraft.network.protocol.common.custom.CustomPacketPayload (WelveZo test host): a mod's own payload, named by id.
package net.minecraft.network.protocol.common.custom;

import net.minecraft.resources.ResourceLocation;

public interface CustomPacketPayload {
    Type<? extends CustomPacketPayload> type();

    record Type<T extends CustomPacketPayload>(ResourceLocation id) {
    }
}
