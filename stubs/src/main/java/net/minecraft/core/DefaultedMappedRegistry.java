// Stand-in for net.minecraft.core.DefaultedMappedRegistry (WelveZo test host): a MappedRegistry whose getKey falls back to a default id.
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class DefaultedMappedRegistry<T> extends MappedRegistry<T> implements DefaultedRegistry<T> {
    private final ResourceLocation defecto;

    public DefaultedMappedRegistry(String defecto, ResourceKey<? extends Registry<T>> key) {
        super(key);
        this.defecto = ResourceLocation.parse(defecto);
    }

    @Override
    public ResourceLocation getDefaultKey() {
        return defecto;
    }

    @Override
    public ResourceLocation getKey(T value) {
        ResourceLocation id = super.getKey(value);
        return id != null ? id : defecto;
    }
}
