// Stand-in for net.minecraft.network.protocol.game.ClientGamePacketListener (WelveZo test host): the client in play.
package net.minecraft.network.protocol.game;

import net.minecraft.network.PacketListener;

public interface ClientGamePacketListener extends PacketListener {
}
