// Stand-in of Minecraft's ServerboundCustomPayloadPacket: a mod payload as its id and encoded bytes.
package net.minecraft.network.protocol.common;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ServerGamePacketListener;
import net.minecraft.resources.ResourceLocation;

public record ServerboundCustomPayloadPacket(ResourceLocation id, byte[] data) implements Packet<ServerGamePacketListener> {
    /**
     * Minecraft caps serverbound payloads at 32767 bytes, not this larger clientbound limit.
     */
    public static final int MAX_PAYLOAD_SIZE = 1048576;

    public ServerboundCustomPayloadPacket(FriendlyByteBuf b) {
        this(b.readResourceLocation(), b.readByteArray(MAX_PAYLOAD_SIZE));
    }

    @Override
    public void write(FriendlyByteBuf b) {
        b.writeResourceLocation(id);
        b.writeByteArray(data);
    }

    @Override public void handle(ServerGamePacketListener l) { l.handleCustomPayload(this); }
}
