// Stand-in of Minecraft's ServerConnectionListener: a server's TCP listeners; each accepted connection starts at login.
package net.minecraft.server.network;

import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import io.netty.channel.Channel;
import net.minecraft.network.Connection;
import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

public class ServerConnectionListener {
    private static final Logger LOG = LogUtils.getLogger();
    private final MinecraftServer server;
    private final List<Channel> channels = new CopyOnWriteArrayList<>();

    public ServerConnectionListener(MinecraftServer server) {
        this.server = server;
    }

    /** Listens on {@code address}:{@code port}; a null address is every address of this machine. */
    public void startTcpServerListener(@Nullable InetAddress address, int port) throws IOException {
        Channel ch = Connection.listen(new InetSocketAddress(address, port),
                c -> c.setListener(new ServerLoginPacketListenerImpl(server, c)));
        channels.add(ch);
        LOG.info("Started serving on {}", ch.localAddress());
    }

    public void stop() {
        channels.forEach(Channel::close);
    }
}
