// Stand-in of Minecraft's LevelSettings: how a new world is made.
package net.minecraft.world.level;

import net.minecraft.world.Difficulty;

public record LevelSettings(String levelName, GameType gameType, boolean hardcore, Difficulty difficulty,
                            boolean allowCommands, GameRules gameRules, WorldDataConfiguration dataConfiguration) {
    public String levelName() {
        return levelName;
    }
}
