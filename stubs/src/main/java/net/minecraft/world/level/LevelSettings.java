// Stand-in for Minecraft's LevelSettings (WelveZo test host): the settings a new world is created with.
package net.minecraft.world.level;

import com.mojang.serialization.Lifecycle;
import net.minecraft.world.Difficulty;

public final class LevelSettings {
    private final Difficulty difficulty;
    private final GameRules gameRules;

    public LevelSettings(String levelName, GameType gameType, boolean hardcore, Difficulty difficulty,
            boolean allowCommands, GameRules gameRules, WorldDataConfiguration dataConfiguration, Lifecycle lifecycle) {
        this.difficulty = difficulty;
        this.gameRules = gameRules;
    }

    public Difficulty difficulty() {
        return difficulty;
    }

    public GameRules gameRules() {
        return gameRules;
    }
}
