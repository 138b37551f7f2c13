// Stand-in for Minecraft's DifficultyInstance (WelveZo test host): the difficulty in force at a place, given to spawned mobs.
package net.minecraft.world;

public class DifficultyInstance {
    public DifficultyInstance(Difficulty base) {
    }
}
