// Stand-in for net.minecraft.network.Connection (WelveZo test host): where a received packet reaches its listener (no network here, so nothing arrives).
package net.minecraft.network;

import net.minecraft.network.protocol.Packet;

public class Connection {
    /** Hands one received packet to the listener that acts on it. */
    @SuppressWarnings("unchecked")
    private static <T extends PacketListener> void genericsFtw(Packet<T> packet, PacketListener listener) {
        packet.handle((T) listener);
    }
}
