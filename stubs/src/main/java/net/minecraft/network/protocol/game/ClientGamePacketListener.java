// Stand-in for net.minecraft.network.protocol.game.ClientGamePacketListener (WelveZo test host): the client in play.
package net.minecraft.network.protocol.game;

import net.minecraft.network.PacketListener;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;

/**
 * Declares only six of the handlers that Minecraft's listener has.
 */
public interface ClientGamePacketListener extends PacketListener {
    void handleBundlePacket(ClientboundBundlePacket packet);

    void handleEntityEvent(ClientboundEntityEventPacket packet);

    void handleSetEntityData(ClientboundSetEntityDataPacket packet);

    void handleMoveEntity(ClientboundMoveEntityPacket packet);

    void handleRotateHead(ClientboundRotateHeadPacket packet);

    void handleCustomPayload(ClientboundCustomPayloadPacket packet);
}
