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

    /** A place in this save's folder, saves/NAME under the game directory. */
    public java.nio.file.Path getWorldPath(net.minecraft.world.level.storage.LevelResource resource) {
        return net.minecraft.client.Minecraft.getInstance().gameDirectory.toPath().resolve("saves")
                .resolve(nombrePartida.isEmpty() ? "world" : nombrePartida).resolve(resource.getId()).normalize();
    }

    /** Saves every level's chunks into the region files of this save. */
    public boolean saveAllChunks(boolean suppressLogs, boolean flush, boolean force) {
        try {
            overworld.guardarRegiones(net.minecraft.world.level.dimension.DimensionType.getStorageFolder(
                    overworld.dimension(), getWorldPath(net.minecraft.world.level.storage.LevelResource.ROOT))
                    .resolve("region"));
            return true;
        } catch (java.io.IOException e) {
            return false;
        }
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
