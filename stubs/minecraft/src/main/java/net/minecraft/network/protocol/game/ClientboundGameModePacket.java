// Stand-in of the change-game-mode game event: the receiving player's game mode as a GameType id.
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;

public record ClientboundGameModePacket(int gameMode) implements Packet<ClientGamePacketListener> {
    public ClientboundGameModePacket(FriendlyByteBuf b) {
        this(b.readByte());
    }

    @Override public void write(FriendlyByteBuf b) { b.writeByte(gameMode); }

    @Override public void handle(ClientGamePacketListener l) { l.handleGameMode(this); }
}
