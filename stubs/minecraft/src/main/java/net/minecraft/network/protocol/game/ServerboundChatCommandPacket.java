// Stand-in of Minecraft's ServerboundChatCommandPacket: a command typed by the player, without the slash.
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;

public record ServerboundChatCommandPacket(String command) implements Packet<ServerGamePacketListener> {
    public ServerboundChatCommandPacket(FriendlyByteBuf b) {
        this(b.readUtf());
    }

    @Override public void write(FriendlyByteBuf b) { b.writeUtf(command); }

    @Override public void handle(ServerGamePacketListener l) { l.handleChatCommand(this); }
}
