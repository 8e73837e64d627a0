// Stand-in of Minecraft's PlayerList: the players on a server, its limit and operators (plain until worlds land).
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class PlayerList {
    protected final MinecraftServer server;
    protected final int maxPlayers;
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();
    private final ServerOpList ops = new ServerOpList();
    private boolean allowCommandsForAllPlayers;

    public PlayerList(MinecraftServer server, int maxPlayers) {
        this.server = server;
        this.maxPlayers = maxPlayers;
    }

    public List<ServerPlayer> getPlayers() {
        return players;
    }

    public ServerPlayer getPlayer(UUID id) {
        for (ServerPlayer p : players) if (p.getUUID().equals(id)) return p;
        return null;
    }

    public int getMaxPlayers() {
        return maxPlayers;
    }

    public ServerOpList getOps() {
        return ops;
    }

    public boolean isOp(GameProfile profile) {
        return ops.get(profile) != null;
    }

    public void setAllowCommandsForAllPlayers(boolean b) {
        allowCommandsForAllPlayers = b;
    }

    public boolean isAllowCommandsForAllPlayers() {
        return allowCommandsForAllPlayers;
    }

    public void sendPlayerPermissionLevel(ServerPlayer p) {}
}
