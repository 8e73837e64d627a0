// Stand-in of Minecraft's Connection: packets in VarInt-length-prefixed frames over a netty channel (TCP, or in memory).
package net.minecraft.network;

import java.io.IOException;
import java.net.SocketAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Function;

import io.netty.bootstrap.Bootstrap;
import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.DefaultEventLoopGroup;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.local.LocalAddress;
import io.netty.channel.local.LocalChannel;
import io.netty.channel.local.LocalServerChannel;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.util.concurrent.DefaultThreadFactory;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.ClientboundDisconnectPacket;
import net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ClientboundGameModePacket;
import net.minecraft.network.protocol.game.ClientboundPermissionLevelPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoRemovePacket;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.network.protocol.game.ClientboundTeleportEntityPacket;
import net.minecraft.network.protocol.game.ServerboundChatCommandPacket;
import net.minecraft.network.protocol.game.ServerboundChatPacket;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.network.protocol.login.ClientboundGameProfilePacket;
import net.minecraft.network.protocol.login.ServerboundHelloPacket;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Connection {
    private static final Logger LOG = LoggerFactory.getLogger(Connection.class);
    private static final int MAX_FRAME = 2097151;

    private record Kind(Class<?> type, Function<FriendlyByteBuf, Packet<?>> reader) {}

    // A packet's id is its index here; both ends use the same table.
    private static final List<Kind> KINDS = List.of(
            new Kind(ServerboundHelloPacket.class, ServerboundHelloPacket::new),
            new Kind(ClientboundGameProfilePacket.class, ClientboundGameProfilePacket::new),
            new Kind(ClientboundDisconnectPacket.class, ClientboundDisconnectPacket::new),
            new Kind(ClientboundCustomPayloadPacket.class, ClientboundCustomPayloadPacket::new),
            new Kind(ServerboundCustomPayloadPacket.class, ServerboundCustomPayloadPacket::new),
            new Kind(ClientboundPlayerInfoUpdatePacket.class, ClientboundPlayerInfoUpdatePacket::new),
            new Kind(ClientboundPlayerInfoRemovePacket.class, ClientboundPlayerInfoRemovePacket::new),
            new Kind(ClientboundTeleportEntityPacket.class, ClientboundTeleportEntityPacket::new),
            new Kind(ClientboundSystemChatPacket.class, ClientboundSystemChatPacket::new),
            new Kind(ClientboundPermissionLevelPacket.class, ClientboundPermissionLevelPacket::new),
            new Kind(ClientboundGameModePacket.class, ClientboundGameModePacket::new),
            new Kind(ServerboundMovePlayerPacket.class, ServerboundMovePlayerPacket::new),
            new Kind(ServerboundChatPacket.class, ServerboundChatPacket::new),
            new Kind(ServerboundChatCommandPacket.class, ServerboundChatCommandPacket::new));
    /**
     * Ids are positions in one list shared by every protocol state and direction, whereas
     * Minecraft numbers packets per state and direction, so these ids do not match its wire
     * format.
     */
    private static final Map<Class<?>, Integer> IDS = new HashMap<>();
    static {
        for (int i = 0; i < KINDS.size(); i++) IDS.put(KINDS.get(i).type(), i);
    }

    private static EventLoopGroup tcpGroup, memoryGroup;

    private final PacketFlow receiving;
    private volatile Channel channel;
    private volatile PacketListener listener;
    private volatile Map<ResourceLocation, String> remoteChannels = Map.of();
    private volatile DisconnectionDetails details;
    private final AtomicBoolean disconnectHandled = new AtomicBoolean();

    public Connection(PacketFlow receiving) {
        this.receiving = receiving;
    }

    private static synchronized EventLoopGroup group(boolean memory) {
        if (memory) {
            if (memoryGroup == null) memoryGroup = new DefaultEventLoopGroup(0, new DefaultThreadFactory("Netty Local IO", true));
            return memoryGroup;
        }
        if (tcpGroup == null) tcpGroup = new NioEventLoopGroup(0, new DefaultThreadFactory("Netty IO", true));
        return tcpGroup;
    }

    /** Client side: connects to a TCP address, or to an in-memory server's LocalAddress. Set a listener, then send the hello. */
    public static Connection connect(SocketAddress address) throws IOException {
        Connection c = new Connection(PacketFlow.CLIENTBOUND);
        boolean memory = address instanceof LocalAddress;
        Bootstrap b = new Bootstrap().group(group(memory))
                .channel(memory ? LocalChannel.class : NioSocketChannel.class)
                .handler(new ChannelInitializer<>() {
                    @Override protected void initChannel(Channel ch) { c.attach(ch); }
                });
        if (!memory) b.option(ChannelOption.TCP_NODELAY, true).option(ChannelOption.CONNECT_TIMEOUT_MILLIS, 10000);
        ChannelFuture f = b.connect(address).awaitUninterruptibly();
        if (!f.isSuccess()) throw new IOException("Cannot connect to " + address + ": " + f.cause(), f.cause());
        return c;
    }

    /**
     * Server side: accepts connections on a TCP address or a LocalAddress (LocalAddress.ANY for a fresh one).
     * {@code accepted} runs on the network thread before the first packet is read; it sets the listener.
     * Returns the listening channel: its localAddress() is the bound address, close() stops listening.
     */
    public static Channel listen(SocketAddress address, Consumer<Connection> accepted) throws IOException {
        boolean memory = address instanceof LocalAddress;
        ChannelFuture f = new ServerBootstrap().group(group(memory))
                .channel(memory ? LocalServerChannel.class : NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<>() {
                    @Override
                    protected void initChannel(Channel ch) {
                        Connection c = new Connection(PacketFlow.SERVERBOUND);
                        c.attach(ch);
                        accepted.accept(c);
                    }
                })
                .bind(address).awaitUninterruptibly();
        if (!f.isSuccess()) throw new IOException("Cannot listen on " + address + ": " + f.cause(), f.cause());
        return f.channel();
    }

    private void attach(Channel ch) {
        channel = ch;
        ch.pipeline().addLast("quadafen_frames", new Frames());
    }

    public Channel channel() { return channel; }

    public PacketFlow getReceiving() { return receiving; }

    public void setListener(PacketListener listener) { this.listener = listener; }

    public PacketListener getPacketListener() { return listener; }

    public SocketAddress getRemoteAddress() { return channel == null ? null : channel.remoteAddress(); }

    public boolean isMemoryConnection() { return channel instanceof LocalChannel; }

    public boolean isConnected() { return channel != null && channel.isOpen(); }

    /** The peer's payload channels (id -> version), from its login packet. */
    public void setRemoteChannels(Map<ResourceLocation, String> channels) { remoteChannels = Map.copyOf(channels); }

    /** True when both ends registered the payload's id with the same version. */
    public boolean hasChannel(CustomPacketPayload.Type<?> type) { return hasChannel(type.id()); }

    public boolean hasChannel(ResourceLocation id) {
        String mine = NetworkRegistry.version(id);
        return mine != null && mine.equals(remoteChannels.get(id));
    }

    /** Encodes the payload with its registered codec (on the calling thread) and sends it; dropped when the peer lacks the channel. */
    public void send(CustomPacketPayload payload) {
        ResourceLocation id = payload.type().id();
        if (!hasChannel(id)) {
            LOG.warn("Dropping payload {}: the other side has no such channel", id);
            return;
        }
        PacketFlow flow = receiving.getOpposite();
        byte[] data = NetworkRegistry.encode(payload, flow);
        send(flow == PacketFlow.SERVERBOUND ? new ServerboundCustomPayloadPacket(id, data) : new ClientboundCustomPayloadPacket(id, data));
    }

    /** Thread-safe: the frame is built on the calling thread and queued on the channel. */
    public void send(Packet<?> packet) {
        Channel ch = channel;
        // A packet sent before a channel is attached or after it closes is silently dropped,
        // whereas Minecraft's Connection queues packets until it is connected.
        if (ch == null || !ch.isOpen()) return;
        ch.writeAndFlush(frame(packet));
    }

    /**
     * A frame holds only the VarInt length and the body and is never compressed or encrypted,
     * whereas Minecraft's pipeline adds compression and encryption once they are enabled.
     */
    private static ByteBuf frame(Packet<?> packet) {
        Integer id = IDS.get(packet.getClass());
        if (id == null) throw new IllegalArgumentException("Unknown packet " + packet.getClass().getName());
        ByteBuf body = Unpooled.buffer();
        FriendlyByteBuf b = new FriendlyByteBuf(body);
        b.writeVarInt(id);
        packet.write(b);
        if (body.readableBytes() > MAX_FRAME) throw new IllegalArgumentException("Packet too big: " + body.readableBytes() + " bytes");
        ByteBuf out = Unpooled.buffer(body.readableBytes() + 3);
        new FriendlyByteBuf(out).writeVarInt(body.readableBytes());
        out.writeBytes(body);
        return out;
    }

    public void disconnect(Component reason) {
        disconnect(new DisconnectionDetails(reason));
    }

    /** Closes the connection; a server first tells the client why. The listener hears of it once, with the first reason. */
    public void disconnect(DisconnectionDetails why) {
        if (details == null) details = why;
        Channel ch = channel;
        if (ch == null) {
            handleDisconnection();
        } else if (receiving == PacketFlow.SERVERBOUND && ch.isActive()) {
            // This stub sends the disconnect packet itself, whereas Minecraft's
            // Connection.disconnect only closes the channel and waits for that, leaving the packet
            // to the server's listener.
            ch.writeAndFlush(frame(new ClientboundDisconnectPacket(why.reason()))).addListener(ChannelFutureListener.CLOSE);
        } else {
            ch.close();
        }
    }

    public DisconnectionDetails getDisconnectionDetails() { return details; }

    /**
     * Runs on the network thread from channelInactive, or at once on the caller's thread when no
     * channel was ever attached, whereas Minecraft calls handleDisconnection from the main
     * thread's tick.
     */
    private void handleDisconnection() {
        if (!disconnectHandled.compareAndSet(false, true)) return;
        if (details == null) details = new DisconnectionDetails(Component.translatable("disconnect.endOfStream"));
        PacketListener l = listener;
        if (l != null) l.onDisconnect(details);
    }

    @SuppressWarnings("unchecked")
    private void received(Packet<?> packet) {
        PacketListener l = listener;
        if (l == null) throw new IllegalStateException("No listener for " + packet.getClass().getSimpleName());
        ((Packet<PacketListener>) packet).handle(l);
    }

    private static Packet<?> decode(ByteBuf frame) {
        FriendlyByteBuf b = new FriendlyByteBuf(frame);
        int id = b.readVarInt();
        if (id < 0 || id >= KINDS.size()) throw new IllegalStateException("Bad packet id " + id);
        Packet<?> p = KINDS.get(id).reader().apply(b);
        if (frame.isReadable())
            throw new IllegalStateException(frame.readableBytes() + " bytes left after " + p.getClass().getSimpleName());
        return p;
    }

    /** Cuts the inbound bytes into frames and hands each packet to the listener, on the network thread. */
    private final class Frames extends ChannelInboundHandlerAdapter {
        private ByteBuf pending;

        @Override
        public void channelRead(ChannelHandlerContext ctx, Object msg) {
            ByteBuf in = (ByteBuf) msg;
            try {
                if (pending == null) pending = ctx.alloc().buffer();
                pending.writeBytes(in);
            } finally {
                in.release();
            }
            while (ctx.channel().isOpen()) {
                int start = pending.readerIndex();
                int length = frameLength(pending);
                if (length < 0 || pending.readableBytes() < length) {
                    pending.readerIndex(start);
                    break;
                }
                received(decode(pending.readSlice(length)));
            }
            pending.discardReadBytes();
        }

        /** The frame's length, or -1 while its VarInt prefix is incomplete. */
        private int frameLength(ByteBuf buf) {
            int value = 0;
            for (int i = 0; i < 3; i++) {
                if (!buf.isReadable()) return -1;
                byte b = buf.readByte();
                value |= (b & 0x7F) << (7 * i);
                if ((b & 0x80) == 0) return value;
            }
            throw new IllegalStateException("Frame longer than " + MAX_FRAME + " bytes");
        }

        @Override
        public void channelInactive(ChannelHandlerContext ctx) {
            if (pending != null) {
                pending.release();
                pending = null;
            }
            handleDisconnection();
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
            if (cause instanceof IOException) LOG.debug("Connection {} failed: {}", ctx.channel().remoteAddress(), cause.toString());
            else LOG.warn("Connection {} failed", ctx.channel().remoteAddress(), cause);
            disconnect(Component.translatable("disconnect.genericReason", "Internal Exception: " + cause));
        }
    }
}
