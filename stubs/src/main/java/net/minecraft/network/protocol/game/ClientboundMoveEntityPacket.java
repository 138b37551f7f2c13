// Stand-in for net.minecraft.network.protocol.game.ClientboundMoveEntityPacket (WelveZo test host): how far an entity
// moved since the last packet, in 1/4096 of a block, and where it faces, in 1/256 of a turn.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;

public abstract class ClientboundMoveEntityPacket implements Packet<ClientGamePacketListener> {
    protected final int entityId;
    protected final short xa;
    protected final short ya;
    protected final short za;
    protected final byte yRot;
    protected final byte xRot;

    /** {@code antes} holds where the client was last told the entity is: x, y, z first. */
    protected ClientboundMoveEntityPacket(Entity e, double[] antes) {
        this.entityId = e.getId();
        this.xa = (short) Math.round((e.getX() - antes[0]) * 4096.0);
        this.ya = (short) Math.round((e.getY() - antes[1]) * 4096.0);
        this.za = (short) Math.round((e.getZ() - antes[2]) * 4096.0);
        this.yRot = (byte) Math.floor(e.getYRot() * 256.0F / 360.0F);
        this.xRot = (byte) Math.floor(e.getXRot() * 256.0F / 360.0F);
    }

    @Override
    public void handle(ClientGamePacketListener listener) {
        listener.handleMoveEntity(this);
    }

    /** A move and a turn. */
    public static class PosRot extends ClientboundMoveEntityPacket {
        public PosRot(Entity e, double[] antes) {
            super(e, antes);
        }
    }
}
