// Stand-in for Minecraft's Commands (WelveZo test host): the server's commands (/summon, /tp, /setblock, /time) run from their text.
package net.minecraft.commands;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import java.util.Locale;
import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;

public class Commands {
    private final MinecraftServer server;

    public Commands(MinecraftServer server) {
        this.server = server;
    }

    public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    /** Runs one command typed as text, with or without its leading slash. */
    public void performPrefixedCommand(CommandSourceStack source, String command) {
        String cmd = command.startsWith("/") ? command.substring(1) : command;
        String[] w = cmd.trim().split("\\s+");
        try {
            // Only summon, tp or teleport, setblock and time are parsed here, word by word.
            // Minecraft runs the text through its Brigadier dispatcher, so selectors, NBT and
            // every other command are not handled.
            switch (w[0]) {
                case "summon" -> summon(source, w);
                case "tp", "teleport" -> tp(source, w);
                case "setblock" -> setblock(source, w);
                case "time" -> time(source, w);
                default -> throw new IllegalArgumentException("Unknown or incomplete command, see below for error");
            }
        } catch (IllegalArgumentException e) {
            source.sendFailure(Component.literal(e.getMessage()));
            source.sendFailure(Component.literal(cmd + "<--[HERE]"));
        }
    }

    /**
     * Relative coordinates and the player that tp moves come from the first player on the server
     * list, not from the command source as in Minecraft.
     */
    private Player jugador() {
        return server.getPlayerList().getPlayers().isEmpty() ? null : server.getPlayerList().getPlayers().get(0);
    }

    /** A coordinate, absolute or relative to the base with {@code ~}. */
    private static double coord(String[] w, int i, double base) {
        if (i >= w.length) {
            throw new IllegalArgumentException("Incorrect argument for command");
        }
        String s = w[i];
        try {
            if (s.startsWith("~")) {
                return base + (s.length() > 1 ? Double.parseDouble(s.substring(1)) : 0);
            }
            return Double.parseDouble(s);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Expected a coordinate: " + s);
        }
    }

    private void summon(CommandSourceStack source, String[] w) {
        Optional<EntityType<?>> type = w.length > 1 ? EntityType.byString(w[1]) : Optional.empty();
        if (type.isEmpty()) {
            throw new IllegalArgumentException("Can't find element '" + (w.length > 1 ? w[1] : "") + "'");
        }
        Player p = jugador();
        double x = w.length > 2 ? coord(w, 2, p.getX()) : p.getX();
        double y = w.length > 3 ? coord(w, 3, p.getY()) : p.getY();
        double z = w.length > 4 ? coord(w, 4, p.getZ()) : p.getZ();
        // Always spawns in the overworld, where Minecraft uses the level of the command source.
        ServerLevel level = server.overworld();
        Entity e = type.get().create(level);
        e.moveTo(x, y, z, 0.0f, 0.0f);
        level.addFreshEntity(e);
        source.sendSystemMessage(Component.literal("Summoned new ").append(e.getName()));
    }

    private void tp(CommandSourceStack source, String[] w) {
        Player p = jugador();
        double x = coord(w, 1, p.getX());
        double y = coord(w, 2, p.getY());
        double z = coord(w, 3, p.getZ());
        float yaw = w.length > 4 ? (float) coord(w, 4, p.getYRot()) : p.getYRot();
        float pitch = w.length > 5 ? (float) coord(w, 5, p.getXRot()) : p.getXRot();
        p.moveTo(x, y, z, yaw, pitch);
        source.sendSystemMessage(Component.literal(String.format(Locale.ROOT, "Teleported %s to %.6f, %.6f, %.6f",
                p.getName().getString(), x, y, z)));
    }

    private void setblock(CommandSourceStack source, String[] w) {
        Player p = jugador();
        BlockPos pos = BlockPos.containing(coord(w, 1, p.getX()), coord(w, 2, p.getY()), coord(w, 3, p.getZ()));
        if (w.length < 5) {
            throw new IllegalArgumentException("Unknown or incomplete command, see below for error");
        }
        if (!server.overworld().setblock(pos, w[4])) {
            throw new IllegalArgumentException("Could not set the block");
        }
        source.sendSystemMessage(Component.literal("Changed the block at " + pos.toShortString()));
    }

    private void time(CommandSourceStack source, String[] w) {
        if (w.length < 3 || !w[1].equals("set")) {
            throw new IllegalArgumentException("Unknown or incomplete command, see below for error");
        }
        long t = switch (w[2]) {
            case "day" -> 1000;
            case "noon" -> 6000;
            case "night" -> 13000;
            case "midnight" -> 18000;
            default -> {
                try {
                    yield Long.parseLong(w[2]);
                } catch (NumberFormatException e) {
                    throw new IllegalArgumentException("Invalid time: " + w[2]);
                }
            }
        };
        server.overworld().setDayTime(t);
        source.sendSystemMessage(Component.literal("Set the time to " + t));
    }
}
