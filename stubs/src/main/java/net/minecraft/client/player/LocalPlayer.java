// Stand-in for net.minecraft.client.player.LocalPlayer (WelveZo test host): the player of this client, "Dev".
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player {
    /**
     * Placed on the ground at the world spawn (0.5, 0.5), facing south; not yet added to the level.
     * As on joining, the client gets the spawn chunk first, so the ground there is known.
     */
    public LocalPlayer(ClientLevel level) {
        super(level, GameProfile.sinConexion("Dev"));
        if (level.getChunk(0, 0).isEmpty()) level.cargarAlrededor(0.5, 0.5, 0);
        moveTo(0.5, level.alturaSuelo(0, 0), 0.5, 0.0F, 0.0F);
    }
}
