// Stand-in for Minecraft's WorldOpenFlows (WelveZo test host): creates a new world, starts its integrated server and puts the player in.
package net.minecraft.client.gui.screens.worldselection;

import java.util.List;
import java.util.function.Function;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.RegistryAccess;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.levelgen.WorldDimensions;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPresets;

public class WorldOpenFlows {
    private final Minecraft minecraft;

    public WorldOpenFlows(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /**
     * Builds the world the chosen preset describes, with its server, the server's player and the
     * client's player (at the spawn, in the world's entities), and enters it. The last screen is
     * where a failed creation would return; the stand-in's creation does not fail.
     */
    public void createFreshLevel(String levelName, LevelSettings settings, WorldOptions options,
            Function<RegistryAccess, WorldDimensions> dimensions, Screen lastScreen) {
        RegistryAccess registros = new RegistryAccess.ImmutableRegistryAccess(List.of(WorldPresets.registro()));
        ServerLevel nivel = ServerLevel.crearPlano(settings, dimensions.apply(registros));
        IntegratedServer server = new IntegratedServer(nivel);
        server.nombrarPartida(levelName);
        LocalPlayer jugador = new LocalPlayer(nivel.vistaCliente());
        nivel.vistaCliente().agregarEntidad(jugador);
        ServerPlayer delServidor = new ServerPlayer(nivel, jugador.getGameProfile());
        delServidor.seguir(jugador);
        server.getPlayerList().getPlayers().add(delServidor);
        minecraft.entrarAlMundo(server, nivel.vistaCliente(), jugador);
    }
}
