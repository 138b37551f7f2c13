// Stand-in for Minecraft's MinecraftServer (WelveZo test host): runs the world's ticks, queued tasks and commands.
package net.minecraft.server;

import java.util.ArrayDeque;
import java.util.Queue;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;

public abstract class MinecraftServer {
    private final Queue<Runnable> tasks = new ArrayDeque<>();
    private final PlayerList playerList = new PlayerList();
    private final Commands commands = new Commands(this);
    private final ServerLevel overworld;

    protected MinecraftServer(ServerLevel overworld) {
        this.overworld = overworld;
    }

    private String nombrePartida = "";

    /** The save's data; in the stand-in only its name. */
    public net.minecraft.world.level.storage.WorldData getWorldData() {
        return () -> nombrePartida;
    }

    /** Stand-in only: the save's name, set by whoever creates the world. */
    public void nombrarPartida(String nombre) {
        nombrePartida = nombre;
    }

    public ServerLevel overworld() {
        return overworld;
    }

    /** The level of that dimension, or null: the stand-in's server has only the overworld. */
    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return overworld.dimension() == dimension ? overworld : null;
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public Commands getCommands() {
        return commands;
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, false);
    }

    /** Queues a task; the server runs it at its next tick. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** One server tick: the queued tasks, then the world. */
    public void tickServer() {
        Runnable r;
        while ((r = tasks.poll()) != null) {
            r.run();
        }
        overworld.tick();
    }
}
