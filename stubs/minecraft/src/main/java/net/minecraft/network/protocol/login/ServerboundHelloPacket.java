// Stand-in of Minecraft's ServerboundHelloPacket: the joining player's name and UUID, and its payload channels.
package net.minecraft.network.protocol.login;

import java.util.Map;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.ResourceLocation;

/**
 * Minecraft's packet has only the name and UUID, with no channel map.
 */
public record ServerboundHelloPacket(String name, UUID profileId, Map<ResourceLocation, String> channels)
        implements Packet<ServerLoginPacketListener> {
    public ServerboundHelloPacket(FriendlyByteBuf b) {
        this(b.readUtf(16), b.readUUID(), ChannelVersions.read(b));
    }

    @Override
    public void write(FriendlyByteBuf b) {
        b.writeUtf(name, 16);
        b.writeUUID(profileId);
        ChannelVersions.write(b, channels);
    }

    @Override public void handle(ServerLoginPacketListener l) { l.handleHello(this); }
}
