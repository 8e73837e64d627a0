// Stand-in of Minecraft's ServerGamePacketListenerImpl: a player's connection on the server (plain until connections land).
package net.minecraft.server.network;

import net.minecraft.network.Connection;
import net.minecraft.network.DisconnectionDetails;
import net.minecraft.network.PacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public class ServerGamePacketListenerImpl implements PacketListener {
    public void disconnect(Component reason) {}

    public boolean hasChannel(CustomPacketPayload.Type<?> type) {
        return false;
    }

    @Override
    public Connection getConnection() {
        return null;
    }

    @Override
    public void onDisconnect(DisconnectionDetails details) {}
}
