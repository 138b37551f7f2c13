// Stand-in for net.minecraft.core.Registry (WelveZo test host): values looked up by id, in registration order.
package net.minecraft.core;

import java.util.Optional;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public interface Registry<T> extends Iterable<T> {
    ResourceKey<? extends Registry<T>> key();

    /** The id of a registered value; null when it is not registered. */
    ResourceLocation getKey(T value);

    Optional<T> getOptional(ResourceLocation id);

    /** Null when nothing is registered under the id. */
    default T get(ResourceLocation id) {
        return getOptional(id).orElse(null);
    }

    /** Throws IllegalStateException when nothing is registered under the key. */
    Holder.Reference<T> getHolderOrThrow(ResourceKey<T> key);

    /** Adds a value to a registry built by the stand-in (a MappedRegistry). */
    static <V, T extends V> T register(Registry<V> registry, ResourceLocation id, T value) {
        ((MappedRegistry<V>) registry).registrar(id, value);
        return value;
    }
}
