// Stand-in for net.minecraft.core.registries.BuiltInRegistries (WelveZo test host): the game's fixed registries.
package net.minecraft.core.registries;

import net.minecraft.core.DefaultedMappedRegistry;
import net.minecraft.core.DefaultedRegistry;
import net.minecraft.world.entity.EntityType;

public final class BuiltInRegistries {
    /** Unregistered types answer the vanilla default id, minecraft:pig (no pig exists here). */
    public static final DefaultedRegistry<EntityType<?>> ENTITY_TYPE =
            new DefaultedMappedRegistry<>("minecraft:pig", Registries.ENTITY_TYPE);

    static {
        // Initializing EntityType registers its constants, so the registry is never seen empty.
        try {
            Class.forName(EntityType.class.getName(), true, BuiltInRegistries.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private BuiltInRegistries() {}
}
