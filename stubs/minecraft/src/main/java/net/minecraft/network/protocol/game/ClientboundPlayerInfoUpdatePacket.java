// Stand-in of Minecraft's ClientboundPlayerInfoUpdatePacket: tab-list entries (added or changed), each in full.
package net.minecraft.network.protocol.game;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;

public record ClientboundPlayerInfoUpdatePacket(List<Entry> entries) implements Packet<ClientGamePacketListener> {
    /** gameMode is a GameType id; displayName is the tab-list name, null for the plain name. */
    public record Entry(UUID profileId, String name, int gameMode, Component displayName) {}

    public ClientboundPlayerInfoUpdatePacket(FriendlyByteBuf b) {
        this(read(b));
    }

    private static List<Entry> read(FriendlyByteBuf b) {
        int n = b.readVarInt();
        if (n < 0 || n > 4096) throw new IllegalStateException("Too many entries: " + n);
        List<Entry> list = new ArrayList<>();
        for (int i = 0; i < n; i++)
            list.add(new Entry(b.readUUID(), b.readUtf(16), b.readVarInt(), b.readBoolean() ? b.readComponent() : null));
        return list;
    }

    @Override
    public void write(FriendlyByteBuf b) {
        b.writeVarInt(entries.size());
        for (Entry e : entries) {
            // Every entry is written with all four fields in one fixed order, where Minecraft
            // writes only the fields of the packet's action set and an entry also has latency,
            // listed and properties.
            b.writeUUID(e.profileId).writeUtf(e.name, 16).writeVarInt(e.gameMode).writeBoolean(e.displayName != null);
            if (e.displayName != null) b.writeComponent(e.displayName);
        }
    }

    @Override public void handle(ClientGamePacketListener l) { l.handlePlayerInfoUpdate(this); }
}
