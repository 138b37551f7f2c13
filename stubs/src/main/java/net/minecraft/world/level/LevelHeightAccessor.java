// Stand-in for Minecraft's LevelHeightAccessor (WelveZo test host): the vertical extent of a world and its sections.
package net.minecraft.world.level;

public interface LevelHeightAccessor {
    int getMinBuildHeight();

    /** Exclusive. */
    int getMaxBuildHeight();

    default int getMinSection() {
        return getMinBuildHeight() >> 4;
    }
}
