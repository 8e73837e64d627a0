// Stand-in of Minecraft's ClientLoginPacketListener: the client's side of a connection before play.
package net.minecraft.network.protocol.login;

import net.minecraft.network.PacketListener;

public interface ClientLoginPacketListener extends PacketListener {
    void handleGameProfile(ClientboundGameProfilePacket packet);
}
