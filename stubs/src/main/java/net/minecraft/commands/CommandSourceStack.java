// Stand-in for Minecraft's CommandSourceStack (WelveZo test host): who runs a command, and where its feedback goes (the chat).
package net.minecraft.commands;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;

public class CommandSourceStack {
    private final MinecraftServer server;
    private final boolean silent;

    public CommandSourceStack(MinecraftServer server, boolean silent) {
        this.server = server;
        this.silent = silent;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public CommandSourceStack withSuppressedOutput() {
        return new CommandSourceStack(server, true);
    }

    public void sendSystemMessage(Component message) {
        if (!silent) {
            System.out.println("[chat] " + message.getString());
        }
    }

    public void sendFailure(Component message) {
        System.out.println("[chat] " + message.getString());
    }
}
