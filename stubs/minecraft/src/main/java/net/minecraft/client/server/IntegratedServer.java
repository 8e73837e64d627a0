// Stand-in of Minecraft's IntegratedServer: the server of a singleplayer world (plain until worlds land).
package net.minecraft.client.server;

import com.mojang.authlib.GameProfile;

import java.nio.file.Path;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.GameType;

public class IntegratedServer extends MinecraftServer {
    private final GameProfile owner;

    public IntegratedServer(Path worldDir, WorldData worldData, GameProfile owner) {
        super(worldDir, worldData);
        this.owner = owner;
    }

    @Override
    public boolean isSingleplayerOwner(GameProfile profile) {
        return owner.getName().equals(profile.getName());
    }

    public boolean publishServer(GameType mode, boolean allowCommands, int port) {
        return false;
    }
}
