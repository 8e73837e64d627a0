// Stand-in of Minecraft's ClientboundSystemChatPacket: a message for the chat (or the action bar when overlay).
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;

public record ClientboundSystemChatPacket(Component content, boolean overlay) implements Packet<ClientGamePacketListener> {
    public ClientboundSystemChatPacket(FriendlyByteBuf b) {
        this(b.readComponent(), b.readBoolean());
    }

    @Override public void write(FriendlyByteBuf b) { b.writeComponent(content).writeBoolean(overlay); }

    @Override public void handle(ClientGamePacketListener l) { l.handleSystemChat(this); }
}
