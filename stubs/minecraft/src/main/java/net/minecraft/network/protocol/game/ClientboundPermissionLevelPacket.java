// Stand-in of the permission-level entity event: the receiving player's operator level (0-4).
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;

public record ClientboundPermissionLevelPacket(int level) implements Packet<ClientGamePacketListener> {
    public ClientboundPermissionLevelPacket(FriendlyByteBuf b) {
        this(b.readByte());
    }

    @Override public void write(FriendlyByteBuf b) { b.writeByte(level); }

    @Override public void handle(ClientGamePacketListener l) { l.handlePermissionLevel(this); }
}
