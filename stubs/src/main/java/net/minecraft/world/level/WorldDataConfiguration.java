// Stand-in for Minecraft's WorldDataConfiguration (WelveZo test host): the data packs of a new world (the stand-in has none).
package net.minecraft.world.level;

public record WorldDataConfiguration() {
    public static final WorldDataConfiguration DEFAULT = new WorldDataConfiguration();
}
