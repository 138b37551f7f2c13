// Stand-in for net.minecraft.network.Connection (WelveZo test host): the client's end of the integrated server's local
// connection, where each received packet reaches the client's listener.
package net.minecraft.network;

import net.minecraft.network.protocol.Packet;

public class Connection {
    private final PacketListener listener;

    public Connection(PacketListener listener) {
        this.listener = listener;
    }

    /** A packet the server sent: the listener acts on it. */
    public void recibir(Packet<?> packet) {
        genericsFtw(packet, listener);
    }

    /** Hands one received packet to the listener that acts on it. */
    @SuppressWarnings("unchecked")
    private static <T extends PacketListener> void genericsFtw(Packet<T> packet, PacketListener listener) {
        packet.handle((T) listener);
    }
}
