// Stand-in for net.minecraft.client.renderer.entity.player.PlayerRenderer (WelveZo test host): the player model with the default wide skin.
package net.minecraft.client.renderer.entity.player;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

/**
 * All players get the default wide skin; the game uses each player's own.
 */
public class PlayerRenderer extends LivingEntityRenderer<Player, PlayerModel<Player>> {
    private static final ResourceLocation STEVE =
            ResourceLocation.withDefaultNamespace("textures/entity/player/wide/steve.png");

    public PlayerRenderer() {
        super(new PlayerModel<>(HumanoidModel.createBodyLayer()));
    }

    @Override
    public ResourceLocation getTextureLocation(Player entity) {
        return STEVE;
    }
}
