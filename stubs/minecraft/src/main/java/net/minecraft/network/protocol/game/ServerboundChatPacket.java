// Stand-in of Minecraft's ServerboundChatPacket: a chat line typed by the player.
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;

public record ServerboundChatPacket(String message) implements Packet<ServerGamePacketListener> {
    public ServerboundChatPacket(FriendlyByteBuf b) {
        this(b.readUtf(256));
    }

    @Override public void write(FriendlyByteBuf b) { b.writeUtf(message, 256); }

    @Override public void handle(ServerGamePacketListener l) { l.handleChat(this); }
}
