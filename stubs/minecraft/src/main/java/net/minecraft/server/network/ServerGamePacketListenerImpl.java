// Stand-in of Minecraft's ServerGamePacketListenerImpl: a player's connection on the server in play.
package net.minecraft.server.network;

import com.mojang.logging.LogUtils;

import java.util.concurrent.RejectedExecutionException;

import net.minecraft.commands.Commands;
import net.minecraft.network.Connection;
import net.minecraft.network.DisconnectionDetails;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ClientboundTeleportEntityPacket;
import net.minecraft.network.protocol.game.ServerGamePacketListener;
import net.minecraft.network.protocol.game.ServerboundChatCommandPacket;
import net.minecraft.network.protocol.game.ServerboundChatPacket;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.slf4j.Logger;

public class ServerGamePacketListenerImpl implements ServerGamePacketListener {
    private static final Logger LOG = LogUtils.getLogger();
    public final ServerPlayer player;
    private final MinecraftServer server;
    private final Connection connection;

    public ServerGamePacketListenerImpl(MinecraftServer server, Connection connection, ServerPlayer player) {
        this.server = server;
        this.connection = connection;
        this.player = player;
    }

    /** Kicks the player: the client is told why, then the connection closes. */
    public void disconnect(Component reason) {
        connection.disconnect(reason);
    }

    public void send(Packet<?> packet) {
        connection.send(packet);
    }

    /** Whether the player's client registered this payload too. */
    public boolean hasChannel(CustomPacketPayload.Type<?> type) {
        return connection.hasChannel(type);
    }

    @Override
    public Connection getConnection() {
        return connection;
    }

    @Override
    public void onDisconnect(DisconnectionDetails details) {
        LOG.info("{} lost connection: {}", player.getGameProfile().getName(), details.reason().getString());
        onServer(() -> server.getPlayerList().remove(player));
    }

    @Override
    public void handleCustomPayload(ServerboundCustomPayloadPacket packet) {
        NetworkRegistry.handle(packet.id(), packet.data(), PacketFlow.SERVERBOUND, player, server::execute);
    }

    @Override
    public void handleMovePlayer(ServerboundMovePlayerPacket p) {
        onServer(() -> {
            // The position is taken as the client sent it, with none of the distance, speed or
            // collision checks that Minecraft's handler makes.
            player.setPos(p.x(), p.y(), p.z());
            player.setYRot(p.yRot());
            ClientboundTeleportEntityPacket moved = player.positionPacket();
            for (ServerPlayer o : server.getPlayerList().getPlayers()) if (o != player) o.connection.send(moved);
        });
    }

    @Override
    public void handleChat(ServerboundChatPacket p) {
        // Chat goes out as an unsigned system message, with no signing, decoration or NeoForge
        // ServerChatEvent, unlike Minecraft's chat handling.
        onServer(() -> server.getPlayerList().broadcastSystemMessage(
                Component.translatable("chat.type.text", player.getDisplayName(), p.message()), false));
    }

    @Override
    public void handleChatCommand(ServerboundChatCommandPacket p) {
        onServer(() -> Commands.perform(player, p.command()));
    }

    private void onServer(Runnable task) {
        try {
            server.execute(task);
        } catch (RejectedExecutionException ignored) {
            // the server has stopped: nothing left to change
        }
    }
}
