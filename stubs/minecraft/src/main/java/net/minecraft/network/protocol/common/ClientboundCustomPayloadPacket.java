// Stand-in of Minecraft's ClientboundCustomPayloadPacket: a mod payload as its id and encoded bytes.
package net.minecraft.network.protocol.common;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.resources.ResourceLocation;

/**
 * Carries the payload's id and raw bytes, where Minecraft's packet carries the decoded
 * CustomPacketPayload.
 */
public record ClientboundCustomPayloadPacket(ResourceLocation id, byte[] data) implements Packet<ClientGamePacketListener> {
    public static final int MAX_PAYLOAD_SIZE = 1048576;

    public ClientboundCustomPayloadPacket(FriendlyByteBuf b) {
        this(b.readResourceLocation(), b.readByteArray(MAX_PAYLOAD_SIZE));
    }

    @Override
    public void write(FriendlyByteBuf b) {
        b.writeResourceLocation(id);
        b.writeByteArray(data);
    }

    @Override public void handle(ClientGamePacketListener l) { l.handleCustomPayload(this); }
}
