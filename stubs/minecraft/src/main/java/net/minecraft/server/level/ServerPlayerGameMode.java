// Stand-in of Minecraft's ServerPlayerGameMode: a player's game mode on the server.
package net.minecraft.server.level;

import net.minecraft.world.level.GameType;

public class ServerPlayerGameMode {
    private volatile GameType mode = GameType.SURVIVAL;

    public GameType getGameModeForPlayer() {
        return mode;
    }

    /** False when the mode was already this one. */
    public boolean changeGameModeForPlayer(GameType mode) {
        if (this.mode == mode) return false;
        this.mode = mode;
        return true;
    }
}
