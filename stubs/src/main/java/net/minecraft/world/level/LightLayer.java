// Stand-in for Minecraft's LightLayer (WelveZo test host): the two kinds of light, from the sky and from blocks.
package net.minecraft.world.level;

public enum LightLayer {
    SKY,
    BLOCK
}
