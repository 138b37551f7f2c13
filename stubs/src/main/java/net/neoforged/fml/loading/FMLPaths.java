// Stand-in for FML's FMLPaths (WelveZo test host): the game's folders, under the game directory.
package net.neoforged.fml.loading;

import java.nio.file.Path;
import net.minecraft.client.Minecraft;

public enum FMLPaths {
    GAMEDIR(""), CONFIGDIR("config"), MODSDIR("mods");

    private final String relative;

    FMLPaths(String relative) {
        this.relative = relative;
    }

    public Path get() {
        return Minecraft.getInstance().gameDirectory.toPath().resolve(relative);
    }
}
