// Stand-in for net.minecraft.network.protocol.game.ClientboundBundlePacket (WelveZo test host): packets delivered together.
package net.minecraft.network.protocol.game;

import java.util.List;

import net.minecraft.network.protocol.Packet;

public class ClientboundBundlePacket implements Packet<ClientGamePacketListener> {
    private final List<Packet<? super ClientGamePacketListener>> subPackets;

    public ClientboundBundlePacket(List<Packet<? super ClientGamePacketListener>> subPackets) {
        this.subPackets = List.copyOf(subPackets);
    }

    public Iterable<Packet<? super ClientGamePacketListener>> subPackets() {
        return subPackets;
    }

    @Override
    public void handle(ClientGamePacketListener listener) {
        listener.handleBundlePacket(this);
    }
}
