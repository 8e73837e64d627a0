// Stand-in of Minecraft's ConnectScreen: joining a server over TCP (host:port as given), with a cancel button.
package net.minecraft.client.gui.screens;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.multiplayer.ClientHandshakePacketListenerImpl;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.TransferState;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.network.Connection;
import net.minecraft.network.DisconnectionDetails;
import net.minecraft.network.chat.Component;

public class ConnectScreen extends Screen {
    private static final AtomicInteger COUNT = new AtomicInteger();
    private final Screen parent;
    volatile Connection connection;
    private volatile boolean aborted;

    private ConnectScreen(Screen parent) {
        super(Component.translatable("connect.connecting"));
        this.parent = parent;
    }

    /** Opens this screen and connects on a thread of its own; the login follows, or a DisconnectedScreen says why not. */
    public static void startConnecting(Screen parent, Minecraft mc, ServerAddress address, ServerData data,
                                       boolean quickPlay, TransferState transfer) {
        ConnectScreen screen = new ConnectScreen(parent);
        mc.setCurrentServer(data);
        mc.setScreen(screen);
        Thread t = new Thread(() -> screen.connect(mc, address), "Server Connector #" + COUNT.incrementAndGet());
        t.setDaemon(true);
        t.start();
    }

    private void connect(Minecraft mc, ServerAddress address) {
        try {
            // No SRV lookup or blocked-server check happens here, unlike Minecraft, which resolves
            // the address through both before connecting.
            Connection c = Connection.connect(new InetSocketAddress(address.getHost(), address.getPort()));
            connection = c;
            if (aborted) {
                c.disconnect(Component.translatable("connect.aborted"));
                return;
            }
            ClientHandshakePacketListenerImpl.login(c, mc, parent);
        } catch (IOException e) {
            if (aborted) return;
            mc.execute(() -> mc.disconnect(new DisconnectedScreen(parent, Component.translatable("connect.failed"),
                    new DisconnectionDetails(Component.translatable("disconnect.genericReason", e.getMessage())))));
        }
    }

    @Override
    protected void init() {
        addRenderableWidget(Button.builder(Component.translatable("gui.cancel"), b -> onClose())
                .bounds(width / 2 - 100, height / 4 + 132, 200, 20).build());
    }

    @Override
    public void onClose() {
        aborted = true;
        Connection c = connection;
        if (c != null) {
            c.setListener(null);
            c.disconnect(Component.translatable("connect.aborted"));
        }
        minecraft.setCurrentServer(null);
        minecraft.setScreen(parent);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partial) {
        super.render(g, mouseX, mouseY, partial);
        g.drawCenteredString(font, title, width / 2, height / 2 - 50, 0xFFFFFFFF);
    }

    @Override
    public boolean shouldCloseOnEsc() {
        return false;
    }
}
