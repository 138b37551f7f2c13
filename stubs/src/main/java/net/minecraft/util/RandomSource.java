// Stand-in for Minecraft's RandomSource (WelveZo test host): a seeded random source, as the block renderer takes one.
package net.minecraft.util;

import java.util.Random;

public interface RandomSource {
    long nextLong();

    static RandomSource create(long seed) {
        Random r = new Random(seed);
        return r::nextLong;
    }
}
