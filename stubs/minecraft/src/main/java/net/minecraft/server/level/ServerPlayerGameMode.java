// Stand-in of Minecraft's ServerPlayerGameMode.
package net.minecraft.server.level;

import net.minecraft.world.level.GameType;

public class ServerPlayerGameMode {
    private final GameType mode = GameType.SURVIVAL;

    public GameType getGameModeForPlayer() {
        return mode;
    }
}
