// Stand-in for Minecraft's client Options (WelveZo test host): the render distance.
package net.minecraft.client;

public class Options {
    /** Render distance in chunks. */
    public int renderDistance = 8;

    public int getEffectiveRenderDistance() {
        return renderDistance;
    }
}
