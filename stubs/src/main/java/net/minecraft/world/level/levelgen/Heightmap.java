// Stand-in for Minecraft's Heightmap (WelveZo test host): the kinds of column height a world keeps.
package net.minecraft.world.level.levelgen;

public class Heightmap {
    public enum Types {
        /** The first Y above the highest non-air block. */
        WORLD_SURFACE
    }
}
