// Stand-in for net.minecraft.network.PacketListener (WelveZo test host): the side that receives packets.
package net.minecraft.network;

public interface PacketListener {
}
