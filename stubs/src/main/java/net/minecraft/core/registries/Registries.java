// Stand-in for net.minecraft.core.registries.Registries (WelveZo test host): the keys that name each registry.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.levelgen.presets.WorldPreset;

/**
 * Names only three registries, unlike the game's Registries, which holds a key for every registry.
 */
public final class Registries {
    public static final ResourceKey<Registry<EntityType<?>>> ENTITY_TYPE = clave("entity_type");
    public static final ResourceKey<Registry<WorldPreset>> WORLD_PRESET = clave("worldgen/world_preset");
    public static final ResourceKey<Registry<net.minecraft.world.level.Level>> DIMENSION = clave("dimension");

    private Registries() {}

    private static <T> ResourceKey<Registry<T>> clave(String nombre) {
        return ResourceKey.createRegistryKey(ResourceLocation.withDefaultNamespace(nombre));
    }
}
