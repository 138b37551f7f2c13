// Stand-in for Minecraft's IntegratedServer (WelveZo test host): the single-player server inside the client.
package net.minecraft.client.server;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

public class IntegratedServer extends MinecraftServer {
    public IntegratedServer(ServerLevel overworld) {
        super(overworld);
    }
}
