// Stand-in of NeoForge's NetworkRegistry: the registered payloads; encodes them and runs their handlers on the asked thread.
package net.neoforged.neoforge.network.registration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class NetworkRegistry {
    private static final Logger LOG = LoggerFactory.getLogger(NetworkRegistry.class);

    private record Entry(StreamCodec<? super RegistryFriendlyByteBuf, ? extends CustomPacketPayload> codec,
                         IPayloadHandler<? extends CustomPacketPayload> handler, PacketFlow flow, HandlerThread thread,
                         String version, boolean optional) {}

    private static final Map<ResourceLocation, Entry> ENTRIES = new ConcurrentHashMap<>();

    private NetworkRegistry() {}

    static <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type, StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
            IPayloadHandler<T> handler, PacketFlow flow, HandlerThread thread, String version, boolean optional) {
        if (ENTRIES.putIfAbsent(type.id(), new Entry(codec, handler, flow, thread, version, optional)) != null)
            throw new IllegalStateException("Payload " + type.id() + " is already registered");
    }

    /** Every registered payload id with its version, as a side announces them at login. */
    public static Map<ResourceLocation, String> channels() {
        Map<ResourceLocation, String> m = new LinkedHashMap<>();
        ENTRIES.forEach((id, e) -> m.put(id, e.version));
        return m;
    }

    /** The non-optional payloads the peer (its channels from login) lacks or has at another version; login refuses these. */
    public static List<ResourceLocation> missingRequired(Map<ResourceLocation, String> remote) {
        List<ResourceLocation> out = new ArrayList<>();
        ENTRIES.forEach((id, e) -> {
            if (!e.optional && !e.version.equals(remote.get(id))) out.add(id);
        });
        return out;
    }

    public static String version(ResourceLocation id) {
        Entry e = ENTRIES.get(id);
        return e == null ? null : e.version;
    }

    @SuppressWarnings("unchecked")
    public static byte[] encode(CustomPacketPayload payload, PacketFlow flow) {
        Entry e = entry(payload.type().id(), flow);
        RegistryFriendlyByteBuf b = new RegistryFriendlyByteBuf(Unpooled.buffer());
        ((StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload>) e.codec).encode(b, payload);
        return ByteBufUtil.getBytes(b.unwrap());
    }

    /**
     * Decodes a received payload on the calling (network) thread and runs its handler there (NETWORK) or through
     * {@code mainThread} (MAIN). Payloads nobody registered are ignored, as from a peer without the mod.
     */
    @SuppressWarnings("unchecked")
    public static void handle(ResourceLocation id, byte[] data, PacketFlow flow, Player player, Executor mainThread) {
        if (!ENTRIES.containsKey(id)) {
            LOG.debug("Ignoring unknown payload {}", id);
            return;
        }
        Entry e = entry(id, flow);
        RegistryFriendlyByteBuf b = new RegistryFriendlyByteBuf(Unpooled.wrappedBuffer(data));
        CustomPacketPayload payload = e.codec.decode(b);
        if (b.readableBytes() > 0) throw new IllegalStateException("Payload " + id + " left " + b.readableBytes() + " bytes unread");
        IPayloadHandler<CustomPacketPayload> handler = (IPayloadHandler<CustomPacketPayload>) e.handler;
        IPayloadContext ctx = new IPayloadContext() {
            @Override public Player player() { return player; }
            @Override public CompletableFuture<Void> enqueueWork(Runnable task) { return CompletableFuture.runAsync(task, mainThread); }
        };
        if (e.thread == HandlerThread.NETWORK) handler.handle(payload, ctx);
        else mainThread.execute(() -> {
            try {
                handler.handle(payload, ctx);
            } catch (RuntimeException ex) {
                LOG.error("Handler of payload {} failed", id, ex);
            }
        });
    }

    private static Entry entry(ResourceLocation id, PacketFlow flow) {
        Entry e = ENTRIES.get(id);
        if (e == null) throw new IllegalStateException("Payload " + id + " is not registered");
        if (e.flow != flow) throw new IllegalStateException("Payload " + id + " may not travel " + flow);
        return e;
    }
}
