// Stand-in of Minecraft's ClientboundPlayerInfoRemovePacket: players who left.
package net.minecraft.network.protocol.game;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;

public record ClientboundPlayerInfoRemovePacket(List<UUID> profileIds) implements Packet<ClientGamePacketListener> {
    public ClientboundPlayerInfoRemovePacket(FriendlyByteBuf b) {
        this(read(b));
    }

    private static List<UUID> read(FriendlyByteBuf b) {
        int n = b.readVarInt();
        if (n < 0 || n > 4096) throw new IllegalStateException("Too many entries: " + n);
        List<UUID> list = new ArrayList<>();
        for (int i = 0; i < n; i++) list.add(b.readUUID());
        return list;
    }

    @Override
    public void write(FriendlyByteBuf b) {
        b.writeVarInt(profileIds.size());
        profileIds.forEach(b::writeUUID);
    }

    @Override public void handle(ClientGamePacketListener l) { l.handlePlayerInfoRemove(this); }
}
