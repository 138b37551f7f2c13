// Stand-in for net.minecraft.network.protocol.game.ClientboundRotateHeadPacket (WelveZo test host): where an entity's
// head faces, in 1/256 of a turn.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;

public class ClientboundRotateHeadPacket implements Packet<ClientGamePacketListener> {
    private final int entityId;
    private final byte yHeadRot;

    public ClientboundRotateHeadPacket(Entity e, float yHeadRot) {
        this.entityId = e.getId();
        this.yHeadRot = (byte) Math.floor(yHeadRot * 256.0F / 360.0F);
    }

    @Override
    public void handle(ClientGamePacketListener listener) {
        listener.handleRotateHead(this);
    }
}
