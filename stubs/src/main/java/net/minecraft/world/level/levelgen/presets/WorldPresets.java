// Stand-in for Minecraft's WorldPresets (WelveZo test host): the preset keys and the registry a new world picks its preset from.
package net.minecraft.world.level.levelgen.presets;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Blocks;

public class WorldPresets {
    public static final ResourceKey<WorldPreset> FLAT =
            ResourceKey.create(Registries.WORLD_PRESET, ResourceLocation.withDefaultNamespace("flat"));

    /**
     * The presets: flat = bedrock at Y=-64, dirt at -63 and -62, grass block at -61, as the game's
     * classic flat world; the ground to stand on is Y=-60.
     */
    public static Registry<WorldPreset> registro() {
        Registry<WorldPreset> r = new MappedRegistry<>(Registries.WORLD_PRESET);
        Registry.register(r, FLAT.location(),
                new WorldPreset(Blocks.BEDROCK, Blocks.DIRT, Blocks.DIRT, Blocks.GRASS_BLOCK));
        return r;
    }
}
