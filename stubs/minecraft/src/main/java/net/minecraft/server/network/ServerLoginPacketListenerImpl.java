// Stand-in of Minecraft's ServerLoginPacketListenerImpl: a connection before play; the hello's name and UUID make the player.
package net.minecraft.server.network;

import com.mojang.authlib.GameProfile;
import com.mojang.logging.LogUtils;

import java.util.List;
import java.util.concurrent.RejectedExecutionException;

import net.minecraft.network.Connection;
import net.minecraft.network.DisconnectionDetails;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.login.ServerLoginPacketListener;
import net.minecraft.network.protocol.login.ServerboundHelloPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.slf4j.Logger;

public class ServerLoginPacketListenerImpl implements ServerLoginPacketListener {
    private static final Logger LOG = LogUtils.getLogger();
    private final MinecraftServer server;
    private final Connection connection;
    private boolean helloSeen;

    public ServerLoginPacketListenerImpl(MinecraftServer server, Connection connection) {
        this.server = server;
        this.connection = connection;
    }

    @Override
    public void handleHello(ServerboundHelloPacket p) {
        if (helloSeen) {
            connection.disconnect(Component.translatable("disconnect.genericReason", "Unexpected hello"));
            return;
        }
        helloSeen = true;
        connection.setRemoteChannels(p.channels());
        List<ResourceLocation> missing = NetworkRegistry.missingRequired(p.channels());
        if (!missing.isEmpty()) {
            connection.disconnect(Component.translatable("disconnect.genericReason", "Missing channels: " + missing));
            return;
        }
        // The name and UUID from the hello are used as sent, with none of the encryption or
        // session-server checks that Minecraft makes in online mode.
        GameProfile profile = new GameProfile(p.profileId(), p.name());
        LOG.info("{} ({}) logging in from {}", p.name(), p.profileId(), connection.getRemoteAddress());
        try {
            server.execute(() -> server.getPlayerList().login(connection, profile));
        } catch (RejectedExecutionException e) {
            connection.disconnect(Component.translatable("multiplayer.disconnect.server_shutdown"));
        }
    }

    @Override
    public Connection getConnection() {
        return connection;
    }

    @Override
    public void onDisconnect(DisconnectionDetails details) {
        LOG.info("{} lost connection while logging in: {}", connection.getRemoteAddress(), details.reason().getString());
    }
}
