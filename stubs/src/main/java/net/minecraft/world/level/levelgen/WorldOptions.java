// Stand-in for Minecraft's WorldOptions (WelveZo test host): a new world's seed and structure options (the flat world uses none of them).
package net.minecraft.world.level.levelgen;

public class WorldOptions {
    public WorldOptions(long seed, boolean generateStructures, boolean generateBonusChest) {
    }
}
