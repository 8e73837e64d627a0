// Stand-in of Minecraft's ClientboundGameProfilePacket: login accepted, with the server's payload channels.
package net.minecraft.network.protocol.login;

import java.util.Map;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.ResourceLocation;

/**
 * Minecraft's packet carries a whole GameProfile and no channel map.
 */
public record ClientboundGameProfilePacket(UUID id, String name, Map<ResourceLocation, String> channels)
        implements Packet<ClientLoginPacketListener> {
    public ClientboundGameProfilePacket(FriendlyByteBuf b) {
        this(b.readUUID(), b.readUtf(16), ChannelVersions.read(b));
    }

    @Override
    public void write(FriendlyByteBuf b) {
        b.writeUUID(id);
        b.writeUtf(name, 16);
        ChannelVersions.write(b, channels);
    }

    @Override public void handle(ClientLoginPacketListener l) { l.handleGameProfile(this); }
}
