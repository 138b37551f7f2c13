// Stand-in for Minecraft's DeltaTracker (WelveZo test host): the partial tick of the frame being drawn.
package net.minecraft.client;

public interface DeltaTracker {
    float getGameTimeDeltaPartialTick(boolean runsNormally);

    float getGameTimeDeltaTicks();

    float getRealtimeDeltaTicks();

    /** The stand-in's clock: one frame per tick, drawn at the given partial tick. */
    final class Timer implements DeltaTracker {
        public float partialTick;
        public float deltaTicks = 1.0f;

        @Override
        public float getGameTimeDeltaPartialTick(boolean runsNormally) {
            return partialTick;
        }

        @Override
        public float getGameTimeDeltaTicks() {
            return deltaTicks;
        }

        @Override
        public float getRealtimeDeltaTicks() {
            return deltaTicks;
        }
    }
}
