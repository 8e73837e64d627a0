// Stand-in of Minecraft's ClientboundTeleportEntityPacket: where a player (the receiver's own one too) now stands.
package net.minecraft.network.protocol.game;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;

/**
 * Minecraft's packet names the entity by an int id and also carries pitch and on-ground.
 */
public record ClientboundTeleportEntityPacket(UUID id, double x, double y, double z, float yRot)
        implements Packet<ClientGamePacketListener> {
    public ClientboundTeleportEntityPacket(FriendlyByteBuf b) {
        this(b.readUUID(), b.readDouble(), b.readDouble(), b.readDouble(), b.readFloat());
    }

    @Override public void write(FriendlyByteBuf b) { b.writeUUID(id).writeDouble(x).writeDouble(y).writeDouble(z).writeFloat(yRot); }

    @Override public void handle(ClientGamePacketListener l) { l.handleTeleportEntity(this); }
}
