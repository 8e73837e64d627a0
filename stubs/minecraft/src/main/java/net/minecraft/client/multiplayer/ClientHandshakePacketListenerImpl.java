// Stand-in of Minecraft's ClientHandshakePacketListenerImpl: the client's login (name, UUID, payload channels).
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.DisconnectedScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.Connection;
import net.minecraft.network.DisconnectionDetails;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.login.ClientLoginPacketListener;
import net.minecraft.network.protocol.login.ClientboundGameProfilePacket;
import net.minecraft.network.protocol.login.ServerboundHelloPacket;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public class ClientHandshakePacketListenerImpl implements ClientLoginPacketListener {
    private final Connection connection;
    private final Minecraft mc;
    private final Screen parent;

    private ClientHandshakePacketListenerImpl(Connection connection, Minecraft mc, Screen parent) {
        this.connection = connection;
        this.mc = mc;
        this.parent = parent;
    }

    /** Logs in as the game's user on a fresh connection; a refusal shows a DisconnectedScreen over {@code parent}. */
    public static void login(Connection connection, Minecraft mc, Screen parent) {
        connection.setListener(new ClientHandshakePacketListenerImpl(connection, mc, parent));
        connection.send(new ServerboundHelloPacket(mc.getUser().getName(), mc.getUser().getProfileId(), NetworkRegistry.channels()));
    }

    @Override
    public void handleGameProfile(ClientboundGameProfilePacket p) {
        connection.setRemoteChannels(p.channels());
        ClientPacketListener play = new ClientPacketListener(mc, connection, new GameProfile(p.id(), p.name()), parent);
        connection.setListener(play);
        // The game enters the world on its own thread, before the play packets' tasks queued after this one.
        mc.execute(() -> mc.enterWorld(play));
    }

    @Override
    public Connection getConnection() {
        return connection;
    }

    @Override
    public void onDisconnect(DisconnectionDetails details) {
        mc.execute(() -> {
            if (mc.getConnection() == null)
                mc.disconnect(new DisconnectedScreen(parent, Component.translatable("connect.failed"), details));
        });
    }
}
