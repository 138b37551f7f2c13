// Stand-in for net.minecraft.network.protocol.Packet (WelveZo test host): a message for a listener of type T.
package net.minecraft.network.protocol;

import net.minecraft.network.PacketListener;

public interface Packet<T extends PacketListener> {
    /** The listener acts on this packet. */
    void handle(T handler);
}
