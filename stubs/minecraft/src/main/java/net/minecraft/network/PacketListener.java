// Stand-in of Minecraft's PacketListener: the side that handles a connection's packets (on the network thread).
package net.minecraft.network;

public interface PacketListener {
    Connection getConnection();

    /** Called once, on the network thread, when the connection has closed. */
    void onDisconnect(DisconnectionDetails details);
}
