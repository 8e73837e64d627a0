// Stand-in of Minecraft's LocalPlayer: this client's player, its permission level and connection.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;

public class LocalPlayer extends AbstractClientPlayer {
    public final ClientPacketListener connection;
    private volatile int permissionLevel;

    public LocalPlayer(ClientLevel level, GameProfile profile, ClientPacketListener connection) {
        super(level, profile);
        this.connection = connection;
    }

    @Override
    public boolean hasPermissions(int level) {
        return permissionLevel >= level;
    }

    /** The level the server sent (0-4). */
    public void setPermissionLevel(int level) {
        permissionLevel = level;
    }

    /** Walks to a place: here, and the server is told. */
    public void moveTo(double x, double y, double z) {
        setPos(x, y, z);
        connection.send(new ServerboundMovePlayerPacket(x, y, z, getYRot()));
    }

    @Override
    public void displayClientMessage(Component message, boolean actionBar) {
        if (actionBar) Minecraft.getInstance().gui.setOverlayMessage(message, false);
        else Minecraft.getInstance().gui.getChat().addMessage(message);
    }
}
