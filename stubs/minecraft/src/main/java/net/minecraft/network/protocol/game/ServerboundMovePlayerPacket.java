// Stand-in of Minecraft's ServerboundMovePlayerPacket: where the client's player now stands.
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;

/**
 * Minecraft's is split into position, rotation and status variants, and also carries pitch and
 * on-ground.
 */
public record ServerboundMovePlayerPacket(double x, double y, double z, float yRot) implements Packet<ServerGamePacketListener> {
    public ServerboundMovePlayerPacket(FriendlyByteBuf b) {
        this(b.readDouble(), b.readDouble(), b.readDouble(), b.readFloat());
    }

    @Override public void write(FriendlyByteBuf b) { b.writeDouble(x).writeDouble(y).writeDouble(z).writeFloat(yRot); }

    @Override public void handle(ServerGamePacketListener l) { l.handleMovePlayer(this); }
}
