// Stand-in of Minecraft's MultiPlayerGameMode: the local player's game mode.
package net.minecraft.client.multiplayer;

import net.minecraft.world.level.GameType;

public class MultiPlayerGameMode {
    private final GameType mode = GameType.SURVIVAL;

    public GameType getPlayerMode() {
        return mode;
    }
}
