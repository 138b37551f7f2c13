// Stand-in for net.minecraft.core.RegistryAccess (WelveZo test host): the set of registries a world is created with.
package net.minecraft.core;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public interface RegistryAccess {
    /** Throws IllegalStateException when the registry is not in this set. */
    <E> Registry<E> registryOrThrow(ResourceKey<? extends Registry<? extends E>> key);

    /** A fixed set of registries, found by their registry key. */
    final class ImmutableRegistryAccess implements RegistryAccess {
        private final Map<ResourceLocation, Registry<?>> registros = new HashMap<>();

        public ImmutableRegistryAccess(List<? extends Registry<?>> lista) {
            for (Registry<?> r : lista) registros.put(r.key().location(), r);
        }

        @Override
        @SuppressWarnings("unchecked")
        public <E> Registry<E> registryOrThrow(ResourceKey<? extends Registry<? extends E>> key) {
            Registry<?> r = registros.get(key.location());
            if (r == null) throw new IllegalStateException("falta el registro " + key.location());
            return (Registry<E>) r;
        }
    }
}
