// Stand-in of NeoForge's PacketDistributor: sends payloads over the client's or a player's connection (any thread).
package net.neoforged.neoforge.network;

import net.minecraft.client.Minecraft;
import net.minecraft.network.PacketListener;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

public final class PacketDistributor {
    private PacketDistributor() {}

    /** Dropped when the client is not connected to a server. */
    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        send(Minecraft.getInstance().getConnection(), payload, payloads);
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        send(player.connection, payload, payloads);
    }

    private static void send(Object listener, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        if (!(listener instanceof PacketListener l) || l.getConnection() == null) return;
        l.getConnection().send(payload);
        for (CustomPacketPayload p : payloads) l.getConnection().send(p);
    }
}
