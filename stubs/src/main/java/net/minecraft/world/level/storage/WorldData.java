// Stand-in for Minecraft's WorldData (WelveZo test host): what is saved about a world; here only its name.
package net.minecraft.world.level.storage;

public interface WorldData {
    String getLevelName();
}
