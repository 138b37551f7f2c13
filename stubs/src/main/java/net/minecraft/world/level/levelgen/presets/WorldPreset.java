// Stand-in for Minecraft's WorldPreset (WelveZo test host): a world type in the create-world screen (the stand-in has the flat one).
package net.minecraft.world.level.levelgen.presets;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.levelgen.WorldDimensions;

public class WorldPreset {
    private final Block[] capas;

    /** @param capas the flat world's layers bottom-up from Y=-64 */
    public WorldPreset(Block... capas) {
        this.capas = capas;
    }

    public WorldDimensions createWorldDimensions() {
        return new WorldDimensions(capas.clone());
    }
}
