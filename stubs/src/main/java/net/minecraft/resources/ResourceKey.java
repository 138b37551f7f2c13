// Stand-in for net.minecraft.resources.ResourceKey (WelveZo test host): interned (registry, id) keys, comparable by identity.
package net.minecraft.resources;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.Registry;

public final class ResourceKey<T> {
    /**
     * Holds every key strongly until the class is unloaded, unlike Minecraft, whose map keeps its
     * keys only by weak reference.
     */
    private static final Map<String, ResourceKey<?>> INTERNADAS = new HashMap<>();

    private final ResourceLocation registryName;
    private final ResourceLocation location;

    private ResourceKey(ResourceLocation registryName, ResourceLocation location) {
        this.registryName = registryName;
        this.location = location;
    }

    public static <T> ResourceKey<T> create(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) {
        return internar(registry.location, location);
    }

    public static <T> ResourceKey<Registry<T>> createRegistryKey(ResourceLocation location) {
        return internar(ResourceLocation.withDefaultNamespace("root"), location);
    }

    /** The same (registry, id) pair always gives the same object, so keys compare with ==. */
    @SuppressWarnings("unchecked")
    private static synchronized <T> ResourceKey<T> internar(ResourceLocation registro, ResourceLocation id) {
        return (ResourceKey<T>) INTERNADAS.computeIfAbsent(registro + " / " + id, k -> new ResourceKey<>(registro, id));
    }

    public ResourceLocation location() {
        return location;
    }

    @Override
    public String toString() {
        return "ResourceKey[" + registryName + " / " + location + "]";
    }
}
