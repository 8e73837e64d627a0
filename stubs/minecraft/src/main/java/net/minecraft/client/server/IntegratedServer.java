// Stand-in of Minecraft's IntegratedServer: a singleplayer world's server in the game's JVM; its owner joins in memory,
// others once it is published on a TCP port.
package net.minecraft.client.server;

import com.mojang.authlib.GameProfile;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.net.SocketAddress;

import io.netty.channel.Channel;
import io.netty.channel.local.LocalAddress;
import net.minecraft.network.Connection;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerLoginPacketListenerImpl;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.minecraft.world.level.storage.WorldData;

import org.slf4j.Logger;

public class IntegratedServer extends MinecraftServer {
    private static final Logger LOG = LogUtils.getLogger();
    private final GameProfile owner;
    private final Channel memoryListener;
    private volatile int publishedPort = -1;
    private volatile GameType publishedGameType;

    public IntegratedServer(LevelStorageSource.LevelStorageAccess storage, WorldData worldData, GameProfile owner) throws IOException {
        super(storage, worldData, 8);
        this.owner = owner;
        this.memoryListener = Connection.listen(LocalAddress.ANY, this::accept);
    }

    private void accept(Connection c) {
        c.setListener(new ServerLoginPacketListenerImpl(this, c));
    }

    /** Where the owner's game connects in memory. */
    public SocketAddress localAddress() {
        return memoryListener.localAddress();
    }

    @Override
    public boolean isSingleplayerOwner(GameProfile profile) {
        return owner.getName().equals(profile.getName());
    }

    /** Opens the world to others on the port, every address as the game does (no LAN announcement): joiners get {@code mode}, commands for all as given. */
    public boolean publishServer(GameType mode, boolean allowCommands, int port) {
        if (publishedPort != -1) return false;
        try {
            getConnection().startTcpServerListener(null, port);
        } catch (IOException e) {
            LOG.warn("Cannot publish the world on port {}", port, e);
            return false;
        }
        publishedPort = port;
        publishedGameType = mode;
        execute(() -> {
            getPlayerList().setAllowCommandsForAllPlayers(allowCommands);
            for (ServerPlayer p : getPlayerList().getPlayers()) getPlayerList().sendPlayerPermissionLevel(p);
        });
        return true;
    }

    @Override
    public boolean isPublished() {
        return publishedPort != -1;
    }

    @Override
    public int getPort() {
        return publishedPort;
    }

    @Override
    public GameType getForcedGameType() {
        return isPublished() ? publishedGameType : null;
    }

    @Override
    protected void onStopping() {
        memoryListener.close();
    }
}
