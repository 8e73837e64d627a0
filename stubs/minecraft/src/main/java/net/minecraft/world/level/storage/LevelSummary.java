// Stand-in of Minecraft's LevelSummary: what the world list shows of one saves/<id>/level.dat (disabled when unreadable).
package net.minecraft.world.level.storage;

import net.minecraft.world.level.GameType;

public class LevelSummary implements Comparable<LevelSummary> {
    private final String levelId;
    private final String levelName;
    private final long lastPlayed;
    private final GameType gameMode;
    private final boolean hasCommands;
    private final String versionName;
    private final boolean locked;
    private final boolean disabled;

    /**
     * Takes each shown value as given, where Minecraft's LevelSummary builds its values from a
     * LevelSettings and a level version.
     */
    public LevelSummary(String levelId, String levelName, long lastPlayed, GameType gameMode, boolean hasCommands,
                        String versionName, boolean locked, boolean disabled) {
        this.levelId = levelId;
        this.levelName = levelName;
        this.lastPlayed = lastPlayed;
        this.gameMode = gameMode;
        this.hasCommands = hasCommands;
        this.versionName = versionName;
        this.locked = locked;
        this.disabled = disabled;
    }

    public String getLevelId() { return levelId; }
    public String getLevelName() { return levelName.isEmpty() ? levelId : levelName; }
    public long getLastPlayed() { return lastPlayed; }
    public GameType getGameMode() { return gameMode; }
    public boolean hasCommands() { return hasCommands; }
    public String getWorldVersionName() { return versionName; }
    public boolean isLocked() { return locked; }
    public boolean isDisabled() { return disabled; }

    @Override
    public int compareTo(LevelSummary o) {
        int c = Long.compare(o.lastPlayed, lastPlayed);
        return c != 0 ? c : levelId.compareTo(o.levelId);
    }
}
