// Stand-in for net.minecraft.world.entity.MobSpawnType (WelveZo test host): why a mob came into the world.
package net.minecraft.world.entity;

public enum MobSpawnType {
    NATURAL,
    CHUNK_GENERATION,
    SPAWNER,
    BREEDING,
    SPAWN_EGG,
    COMMAND,
    EVENT
}
