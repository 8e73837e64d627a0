// Stand-in of Minecraft's ConnectScreen: joining a server (plain until connections land).
package net.minecraft.client.gui.screens;

import com.mojang.logging.LogUtils;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.TransferState;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.network.Connection;
import net.minecraft.network.DisconnectionDetails;
import net.minecraft.network.chat.Component;

public class ConnectScreen extends Screen {
    private final Screen parent;
    volatile Connection connection;

    private ConnectScreen(Screen parent) {
        super(Component.translatable("connect.connecting"));
        this.parent = parent;
    }

    public static void startConnecting(Screen parent, Minecraft mc, ServerAddress address, ServerData data,
                                       boolean quickPlay, TransferState transfer) {
        LogUtils.getLogger().warn("Connecting to {}:{} is not available in this game yet", address.getHost(), address.getPort());
        mc.setScreen(new DisconnectedScreen(parent, Component.translatable("connect.failed"),
                new DisconnectionDetails(Component.translatable("disconnect.genericReason", "not available yet"))));
    }

    @Override
    public boolean shouldCloseOnEsc() {
        return false;
    }
}
