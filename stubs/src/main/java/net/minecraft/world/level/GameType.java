// Stand-in for Minecraft's GameType (WelveZo test host): the game mode of a world.
package net.minecraft.world.level;

public enum GameType {
    SURVIVAL,
    CREATIVE,
    ADVENTURE,
    SPECTATOR
}
