// Stand-in for net.minecraft.client.multiplayer.ClientPacketListener (WelveZo test host): the client in play, acting on
// the server's packets. The client's level shares the server's entities, so moves and values are already there.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBundlePacket;
import net.minecraft.network.protocol.game.ClientboundEntityEventPacket;
import net.minecraft.network.protocol.game.ClientboundMoveEntityPacket;
import net.minecraft.network.protocol.game.ClientboundRotateHeadPacket;
import net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket;
import net.minecraft.world.entity.Entity;

public class ClientPacketListener implements ClientGamePacketListener {
    private final Minecraft minecraft;

    public ClientPacketListener(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /**
     * Handles the sub-packets on the calling thread, without the game's hand-off to the client
     * thread first.
     */
    @Override
    public void handleBundlePacket(ClientboundBundlePacket packet) {
        for (Packet<? super ClientGamePacketListener> p : packet.subPackets()) {
            p.handle(this);
        }
    }

    @Override
    public void handleEntityEvent(ClientboundEntityEventPacket packet) {
        Entity e = minecraft.level == null ? null : packet.getEntity(minecraft.level);
        if (e != null) {
            e.handleEntityEvent(packet.getEventId());
        }
    }

    /**
     * Ignores the packet, where the game copies the packed data values onto the entity.
     */
    @Override
    public void handleSetEntityData(ClientboundSetEntityDataPacket packet) {
    }

    @Override
    public void handleMoveEntity(ClientboundMoveEntityPacket packet) {
    }

    @Override
    public void handleRotateHead(ClientboundRotateHeadPacket packet) {
    }

    @Override
    public void handleCustomPayload(ClientboundCustomPayloadPacket packet) {
    }
}
