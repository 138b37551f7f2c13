// Stand-in for Minecraft's DimensionType (WelveZo test host): where each dimension keeps its files in a save.
package net.minecraft.world.level.dimension;

import java.nio.file.Path;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public final class DimensionType {
    private DimensionType() {
    }

    public static Path getStorageFolder(ResourceKey<Level> dimension, Path saveRoot) {
        if (dimension == Level.OVERWORLD) {
            return saveRoot;
        }
        if (dimension == Level.NETHER) {
            return saveRoot.resolve("DIM-1");
        }
        if (dimension == Level.END) {
            return saveRoot.resolve("DIM1");
        }
        return saveRoot.resolve("dimensions").resolve(dimension.location().getNamespace())
                .resolve(dimension.location().getPath());
    }
}
