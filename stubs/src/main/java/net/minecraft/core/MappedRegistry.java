// Stand-in for net.minecraft.core.MappedRegistry (WelveZo test host): the registry implementation, id <-> value maps kept in order.
package net.minecraft.core;

import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, T> porId = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> idDe = new IdentityHashMap<>();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    /** Each id and each value may be registered once. */
    void registrar(ResourceLocation id, T value) {
        if (porId.containsKey(id) || idDe.containsKey(value)) {
            throw new IllegalStateException("ya registrado en " + key.location() + ": " + id);
        }
        porId.put(id, value);
        idDe.put(value, id);
    }

    @Override
    public ResourceKey<? extends Registry<T>> key() {
        return key;
    }

    @Override
    public ResourceLocation getKey(T value) {
        return idDe.get(value);
    }

    @Override
    public Optional<T> getOptional(ResourceLocation id) {
        return Optional.ofNullable(id == null ? null : porId.get(id));
    }

    @Override
    public Holder.Reference<T> getHolderOrThrow(ResourceKey<T> k) {
        T value = porId.get(k.location());
        if (value == null) {
            throw new IllegalStateException("falta " + k.location() + " en " + key.location());
        }
        // A new Reference object is made on each call, where Minecraft's MappedRegistry returns
        // the one it keeps for the key.
        return new Holder.Reference<>(k, value);
    }

    @Override
    public Iterator<T> iterator() {
        return java.util.Collections.unmodifiableCollection(porId.values()).iterator();
    }
}
