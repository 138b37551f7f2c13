// Stand-in for net.minecraft.core.DefaultedRegistry (WelveZo test host): a registry that answers unknown values with its default id.
package net.minecraft.core;

import net.minecraft.resources.ResourceLocation;

public interface DefaultedRegistry<T> extends Registry<T> {
    ResourceLocation getDefaultKey();
}
