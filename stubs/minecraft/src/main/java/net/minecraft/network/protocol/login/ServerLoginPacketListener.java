// Stand-in of Minecraft's ServerLoginPacketListener: the server's side of a connection before play.
package net.minecraft.network.protocol.login;

import net.minecraft.network.PacketListener;

public interface ServerLoginPacketListener extends PacketListener {
    void handleHello(ServerboundHelloPacket packet);
}
