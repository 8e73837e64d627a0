// Stand-in of Minecraft's ClientboundDisconnectPacket: the server closes the connection with a reason.
package net.minecraft.network.protocol.common;

import net.minecraft.network.DisconnectionDetails;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.PacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;

public record ClientboundDisconnectPacket(Component reason) implements Packet<PacketListener> {
    public ClientboundDisconnectPacket(FriendlyByteBuf b) {
        this(b.readComponent());
    }

    @Override public void write(FriendlyByteBuf b) { b.writeComponent(reason); }

    /**
     * Closes the connection itself here, where Minecraft's packet calls the listener's
     * handleDisconnect.
     */
    @Override public void handle(PacketListener l) { l.getConnection().disconnect(new DisconnectionDetails(reason)); }
}
