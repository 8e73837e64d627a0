// Stand-in of Minecraft's ClientPacketListener: the client's side of a game connection: tab list, players, payloads.
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;

import java.util.Collection;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.DisconnectedScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.network.Connection;
import net.minecraft.network.DisconnectionDetails;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundGameModePacket;
import net.minecraft.network.protocol.game.ClientboundPermissionLevelPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoRemovePacket;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.network.protocol.game.ClientboundTeleportEntityPacket;
import net.minecraft.network.protocol.game.ServerboundChatCommandPacket;
import net.minecraft.network.protocol.game.ServerboundChatPacket;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public class ClientPacketListener implements ClientGamePacketListener {
    private final Minecraft mc;
    private final Connection connection;
    private final Screen parent;
    private final Map<UUID, PlayerInfo> players = new ConcurrentHashMap<>();
    private final ClientLevel level;
    private final LocalPlayer player;
    private volatile boolean closed;

    /** Made on the network thread when login succeeds. */
    public ClientPacketListener(Minecraft mc, Connection connection, GameProfile profile, Screen parent) {
        this.mc = mc;
        this.connection = connection;
        this.parent = parent;
        // The level and the local player are built here, as soon as login succeeds; Minecraft's
        // ClientPacketListener creates them only when its login packet arrives.
        this.level = new ClientLevel(this, Level.OVERWORLD);
        this.player = new LocalPlayer(level, profile, this);
        level.addPlayer(player);
    }

    public ClientLevel getLevel() {
        return level;
    }

    public LocalPlayer getPlayer() {
        return player;
    }

    public Collection<PlayerInfo> getOnlinePlayers() {
        return players.values();
    }

    public PlayerInfo getPlayerInfo(UUID id) {
        return players.get(id);
    }

    /** Whether the server registered this payload too. */
    public boolean hasChannel(CustomPacketPayload.Type<?> type) {
        return connection.hasChannel(type);
    }

    public void send(Packet<?> packet) {
        connection.send(packet);
    }

    public void sendChat(String message) {
        send(new ServerboundChatPacket(message));
    }

    public void sendCommand(String command) {
        send(new ServerboundChatCommandPacket(command));
    }

    /** Leaving on purpose: the connection closes without a disconnect screen. */
    public void close() {
        closed = true;
        connection.disconnect(Component.translatable("multiplayer.status.quitting"));
    }

    @Override
    public Connection getConnection() {
        return connection;
    }

    @Override
    public void onDisconnect(DisconnectionDetails details) {
        mc.execute(() -> {
            if (!closed && mc.getConnection() == this)
                mc.disconnect(new DisconnectedScreen(parent, Component.translatable("disconnect.lost"), details));
        });
    }

    @Override
    public void handleCustomPayload(ClientboundCustomPayloadPacket p) {
        NetworkRegistry.handle(p.id(), p.data(), PacketFlow.CLIENTBOUND, player, mc::execute);
    }

    @Override
    public void handlePlayerInfoUpdate(ClientboundPlayerInfoUpdatePacket p) {
        mc.execute(() -> {
            for (ClientboundPlayerInfoUpdatePacket.Entry e : p.entries()) {
                PlayerInfo info = players.computeIfAbsent(e.profileId(), id -> new PlayerInfo(new GameProfile(id, e.name())));
                info.setTabListDisplayName(e.displayName());
                // Each tab-list entry also puts a RemotePlayer into the level, and a removed entry
                // takes that player out again; in Minecraft the tab list holds no entities, which
                // come and go with their own spawn and remove packets.
                if (!e.profileId().equals(player.getUUID())) level.addPlayer(new RemotePlayer(level, info.getProfile()));
            }
        });
    }

    @Override
    public void handlePlayerInfoRemove(ClientboundPlayerInfoRemovePacket p) {
        mc.execute(() -> {
            for (UUID id : p.profileIds()) {
                players.remove(id);
                if (!id.equals(player.getUUID())) level.removePlayer(id);
            }
        });
    }

    @Override
    public void handleTeleportEntity(ClientboundTeleportEntityPacket p) {
        mc.execute(() -> {
            Player who = level.getPlayerByUUID(p.id());
            if (who == null) return;
            // Only players are found, by UUID, and they jump straight to the new place; Minecraft
            // looks an entity up by its network id and interpolates its move over a few ticks.
            who.setPos(p.x(), p.y(), p.z());
            who.setYRot(p.yRot());
        });
    }

    @Override
    public void handleSystemChat(ClientboundSystemChatPacket p) {
        mc.execute(() -> player.displayClientMessage(p.content(), p.overlay()));
    }

    @Override
    public void handlePermissionLevel(ClientboundPermissionLevelPacket p) {
        mc.execute(() -> player.setPermissionLevel(p.level()));
    }

    @Override
    public void handleGameMode(ClientboundGameModePacket p) {
        mc.execute(() -> {
            if (mc.gameMode != null && mc.getConnection() == this) mc.gameMode.setLocalMode(GameType.byId(p.gameMode()));
        });
    }
}
