// Stand-in of Minecraft's ClientPacketListener: the client's side of a game connection (plain until connections land).
package net.minecraft.client.multiplayer;

import java.util.Collection;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.Connection;
import net.minecraft.network.DisconnectionDetails;
import net.minecraft.network.PacketListener;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public class ClientPacketListener implements PacketListener {
    private final Map<UUID, PlayerInfo> players = new ConcurrentHashMap<>();

    public Collection<PlayerInfo> getOnlinePlayers() {
        return players.values();
    }

    public PlayerInfo getPlayerInfo(UUID id) {
        return players.get(id);
    }

    public boolean hasChannel(CustomPacketPayload.Type<?> type) {
        return false;
    }

    public void sendChat(String message) {}

    public void sendCommand(String command) {}

    public void close() {}

    @Override
    public Connection getConnection() {
        return null;
    }

    @Override
    public void onDisconnect(DisconnectionDetails details) {}
}
