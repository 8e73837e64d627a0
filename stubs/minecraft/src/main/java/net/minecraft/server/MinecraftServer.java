// Stand-in of Minecraft's MinecraftServer: a game server's players, world folder and task queue (plain until worlds land).
package net.minecraft.server;

import com.mojang.authlib.GameProfile;

import java.nio.file.Path;
import java.util.concurrent.RejectedExecutionException;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.storage.LevelResource;

public abstract class MinecraftServer {
    protected final Path worldDir;
    protected final WorldData worldData;
    protected PlayerList playerList;
    protected ServerLevel overworld;
    private final GameProfileCache profileCache = new GameProfileCache();
    protected volatile boolean stopped;

    protected MinecraftServer(Path worldDir, WorldData worldData) {
        this.worldDir = worldDir;
        this.worldData = worldData;
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public ServerLevel overworld() {
        return overworld;
    }

    public Path getWorldPath(LevelResource resource) {
        return worldDir.resolve(resource.getId()).normalize();
    }

    public WorldData getWorldData() {
        return worldData;
    }

    public GameProfileCache getProfileCache() {
        return profileCache;
    }

    public abstract boolean isSingleplayerOwner(GameProfile profile);

    /** 4 for the owner, else the op-list level, else 0. */
    public int getProfilePermissions(GameProfile profile) {
        if (isSingleplayerOwner(profile)) return 4;
        var op = playerList.getOps().get(profile);
        return op != null ? op.getLevel() : 0;
    }

    public boolean isStopped() {
        return stopped;
    }

    public void execute(Runnable task) {
        if (stopped) throw new RejectedExecutionException("server stopped");
        task.run();
    }

    public void halt(boolean wait) {
        stopped = true;
    }

    public boolean saveEverything(boolean suppressLog, boolean flush, boolean force) {
        return true;
    }

    public boolean isPublished() {
        return false;
    }

    public int getPort() {
        return -1;
    }

    public void setUsesAuthentication(boolean b) {}

    /** What level.dat says of the world (vanilla keeps this type in world.level.storage). */
    public interface WorldData {
        String getLevelName();

        boolean isAllowCommands();
    }
}
