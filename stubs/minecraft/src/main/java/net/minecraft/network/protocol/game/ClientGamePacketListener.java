// Stand-in of Minecraft's ClientGamePacketListener: the client's side of a connection in play.
package net.minecraft.network.protocol.game;

import net.minecraft.network.PacketListener;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;

public interface ClientGamePacketListener extends PacketListener {
    void handleCustomPayload(ClientboundCustomPayloadPacket packet);

    void handlePlayerInfoUpdate(ClientboundPlayerInfoUpdatePacket packet);

    void handlePlayerInfoRemove(ClientboundPlayerInfoRemovePacket packet);

    void handleTeleportEntity(ClientboundTeleportEntityPacket packet);

    void handleSystemChat(ClientboundSystemChatPacket packet);

    /**
     * Minecraft's listener has neither of these two; that data arrives via handleEntityEvent and
     * handleGameEvent.
     */
    void handlePermissionLevel(ClientboundPermissionLevelPacket packet);

    void handleGameMode(ClientboundGameModePacket packet);
}
