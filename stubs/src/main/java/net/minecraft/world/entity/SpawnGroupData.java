// Stand-in for net.minecraft.world.entity.SpawnGroupData (WelveZo test host): data shared by mobs spawned together.
package net.minecraft.world.entity;

public interface SpawnGroupData {
}
