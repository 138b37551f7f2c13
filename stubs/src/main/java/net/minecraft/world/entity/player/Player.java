// Stand-in for net.minecraft.world.entity.player.Player (WelveZo test host): a player; stands still unless moved, shows messages on stdout.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    private final GameProfile gameProfile;

    /** The player's UUID is its account id. */
    protected Player(Level level, GameProfile gameProfile) {
        super(EntityType.PLAYER, level);
        this.gameProfile = gameProfile;
        this.uuid = gameProfile.getId();
    }

    public GameProfile getGameProfile() {
        return gameProfile;
    }

    @Override
    public Component getName() {
        return Component.literal(gameProfile.getName());
    }

    /** Prints {@code [chat] text}, or {@code [actionbar] text} for the overlay. */
    public void displayClientMessage(Component mensaje, boolean overlay) {
        System.out.println((overlay ? "[actionbar] " : "[chat] ") + mensaje.getString());
    }
}
