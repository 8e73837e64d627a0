/*
 * Relays proximity voice between players on a NeoForge server and carries the voice settings and
 * mute list to clients. init registers six payload types. Mic and Sound frames are handled on the
 * network thread, while the configuration payloads go through the registrar without that thread
 * setting. Each server tick builds an immutable snapshot of every online player's position,
 * dimension, team, spectator state and rights. The network-thread mic handler reads that snapshot
 * through a volatile field instead of live player state. route checks a per-player rate limit,
 * then picks listeners and a sound kind from the snapshot and the stored settings; managers'
 * setting and mute changes go into VoiceData and are pushed to every player through sync.
 */
package dev.quadafen.voice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.scores.PlayerTeam;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.HandlerThread;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** Proximity voice chat. The server routes voice frames between players who should hear each other; the
 *  client plays them back. A player can only ever send their own voice. */
public final class Voice {

    /**
     * Tells the receiving client how a frame reached it: NEAR for a listener in range, RADIO for
     * global mode or a teammate out of range, BROADCAST for a manager's broadcast.
     */
    public static final byte NEAR = 0, RADIO = 1, BROADCAST = 2; // sound kinds
    /**
     * Bit flags, so a value of 3 carries both; route tests each bit with a mask.
     */
    public static final byte F_BROADCAST = 1, F_END = 2;         // frame flags

    /**
     * Used as the limit in readByteArray for both Mic and Sound, so a longer declared array fails
     * decoding instead of being allocated.
     */
    private static final int MAX_FRAME_BYTES = 1000;

    private Voice() {}

    public static void init(IEventBus modBus) {
        modBus.addListener(RegisterPayloadHandlersEvent.class, e -> {
            // optional() lets clients without these channels still connect, which is why sync and
            // the snapshot's voice flag check hasChannel.
            PayloadRegistrar r = e.registrar("1").optional();
            // Audio payloads are handled on the network thread so they are not held up by the
            // tick, which is why route works from the tick snapshot.
            r.executesOn(HandlerThread.NETWORK)
                    .playToServer(Mic.TYPE, Mic.CODEC, Voice::onMic)
                    .playToClient(Sound.TYPE, Sound.CODEC, Voice::onSound);
            r.playToClient(Config.TYPE, Config.CODEC, Voice::onConfig)
                    .playToServer(SetConfig.TYPE, SetConfig.CODEC, Voice::onSetConfig)
                    .playToServer(Mute.TYPE, Mute.CODEC, Voice::onMute)
                    .playToServer(Hello.TYPE, Hello.CODEC, Voice::onHello);
        });
        // Registers the static @SubscribeEvent methods below on the game event bus.
        NeoForge.EVENT_BUS.register(Voice.class);
    }

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("quadafen", path);
    }

    // ── client → server: the player's own microphone frame ─────────────────────────────────────────────────
    public record Mic(int seq, byte flags, byte[] data) implements CustomPacketPayload {
        public static final Type<Mic> TYPE = new Type<>(id("voice_mic"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Mic> CODEC = StreamCodec.of(
                (b, m) -> { b.writeVarInt(m.seq); b.writeByte(m.flags); b.writeByteArray(m.data); },
                b -> new Mic(b.readVarInt(), b.readByte(), b.readByteArray(MAX_FRAME_BYTES)));
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    // ── server → client: forward a frame to a listening client ─────────────────────────────────────────────
    public record Sound(UUID from, int seq, byte kind, byte flags, byte[] data) implements CustomPacketPayload {
        public static final Type<Sound> TYPE = new Type<>(id("voice_sound"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Sound> CODEC = StreamCodec.of(
                (b, m) -> { b.writeUUID(m.from); b.writeVarInt(m.seq); b.writeByte(m.kind); b.writeByte(m.flags); b.writeByteArray(m.data); },
                b -> new Sound(b.readUUID(), b.readVarInt(), b.readByte(), b.readByte(), b.readByteArray(MAX_FRAME_BYTES)));
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    // ── server → client: the server's voice settings + whether you can manage them + the mute list ──────────
    public record Config(VoiceSettings settings, boolean canManage, List<UUID> muted) implements CustomPacketPayload {
        public static final Type<Config> TYPE = new Type<>(id("voice_config"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Config> CODEC = StreamCodec.of(
                (b, m) -> m.write(b), b -> read(b));

        void write(FriendlyByteBuf b) {
            settings.write(b);
            b.writeBoolean(canManage);
            b.writeVarInt(muted.size());
            muted.forEach(b::writeUUID);
        }
        static Config read(FriendlyByteBuf b) {
            VoiceSettings s = VoiceSettings.read(b);
            boolean manage = b.readBoolean();
            // Reads at most 1024 UUIDs, whatever count the sender wrote, so a forged count cannot
            // drive a huge loop.
            int n = Math.min(b.readVarInt(), 1024);
            List<UUID> muted = new ArrayList<>();
            for (int i = 0; i < n; i++) muted.add(b.readUUID());
            return new Config(s, manage, muted);
        }
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    // ── client → server: a manager applies new settings ──────────────────────────────────────────────────────
    public record SetConfig(VoiceSettings settings) implements CustomPacketPayload {
        public static final Type<SetConfig> TYPE = new Type<>(id("voice_set"));
        public static final StreamCodec<RegistryFriendlyByteBuf, SetConfig> CODEC =
                StreamCodec.of((b, m) -> m.settings.write(b), b -> new SetConfig(VoiceSettings.read(b)));
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    // ── client → server: a manager mutes / unmutes a player ─────────────────────────────────────────────────
    public record Mute(UUID who, boolean muted) implements CustomPacketPayload {
        public static final Type<Mute> TYPE = new Type<>(id("voice_mute"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Mute> CODEC = StreamCodec.of(
                (b, m) -> { b.writeUUID(m.who); b.writeBoolean(m.muted); },
                b -> new Mute(b.readUUID(), b.readBoolean()));
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    // ── client → server: asks the server for the current voice config ───────────────────────────────────────
    public record Hello() implements CustomPacketPayload {
        public static final Type<Hello> TYPE = new Type<>(id("voice_hello"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Hello> CODEC = StreamCodec.of((b, m) -> {}, b -> new Hello());
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    // ── handlers ──────────────────────────────────────────────────────────────────────────────────────────────
    private static void onMic(Mic m, IPayloadContext ctx) {
        // The speaker is always the player behind the sending connection, never an id taken from
        // the payload.
        if (ctx.player() instanceof ServerPlayer from) route(from, m);
    }

    private static void onSound(Sound m, IPayloadContext ctx) {   // client: hand the frame to the voice client
        // Keeps the client-only VoiceClient from being touched on a dedicated server.
        if (FMLEnvironment.dist.isClient()) VoiceClient.onSound(m);
    }

    private static void onConfig(Config m, IPayloadContext ctx) {
        if (FMLEnvironment.dist.isClient()) VoiceClient.onConfig(m);
    }

    private static void onSetConfig(SetConfig m, IPayloadContext ctx) {
        // Requests from players who cannot manage are dropped without a reply.
        if (!(ctx.player() instanceof ServerPlayer from) || !canManage(from)) return;
        VoiceData.get(from.server).set(m.settings);
        // Every online player is re-sent the config, because all clients act on the shared
        // settings and mute list.
        syncAll(from.server);
    }

    private static void onMute(Mute m, IPayloadContext ctx) {
        if (!(ctx.player() instanceof ServerPlayer from) || !canManage(from)) return;
        VoiceData.get(from.server).mute(m.who, m.muted);
        syncAll(from.server);
    }

    private static void onHello(Hello m, IPayloadContext ctx) {
        if (ctx.player() instanceof ServerPlayer from) sync(from);   // tell them the settings + their rights
    }

    public static boolean canManage(ServerPlayer p) {
        // The singleplayer host, or any player with permission level 2 or higher.
        return p.server.isSingleplayerOwner(p.getGameProfile()) || p.hasPermissions(2);
    }

    static void sync(ServerPlayer p) {
        VoiceData d = VoiceData.get(p.server);
        if (!p.connection.hasChannel(Config.TYPE)) return;             // client does not have the voice channel
        // The muted set is copied into a fresh list for the payload.
        PacketDistributor.sendToPlayer(p, new Config(d.settings(), canManage(p), new ArrayList<>(d.mutedCopy())));
    }

    static void syncAll(MinecraftServer server) {
        for (ServerPlayer p : server.getPlayerList().getPlayers()) sync(p);
    }

    // ── voice-capable players, snapshotted once per server tick to read in the network-thread mic handler ─────
    private record Ear(UUID id, ServerPlayer player, ResourceKey<Level> dim, double x, double y, double z,
                       boolean spectator, String team, boolean manage, boolean voice) {}

    /**
     * byId lets route find the speaker without scanning ears; data is kept so settings are read
     * from the same server the snapshot came from.
     */
    private record Snapshot(MinecraftServer server, VoiceData data, List<Ear> ears, Map<UUID, Ear> byId) {}

    /**
     * Volatile so the network thread sees a fully built snapshot; each tick replaces it whole and
     * never changes it afterwards.
     */
    private static volatile Snapshot snapshot;
    /**
     * Last seen manage right per player, used only by onServerTick and onServerStopped, to spot
     * changes between ticks.
     */
    private static final Map<UUID, Boolean> lastManage = new HashMap<>();

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post e) {
        MinecraftServer server = e.getServer();
        List<Ear> ears = new ArrayList<>();
        Map<UUID, Ear> byId = new HashMap<>();
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            PlayerTeam team = p.getTeam();
            boolean manage = canManage(p);
            // Eye height is stored as y, so distances are measured between heads; voice is true
            // only when the client registered the Sound channel.
            Ear ear = new Ear(p.getUUID(), p, p.level().dimension(), p.getX(), p.getEyeY(), p.getZ(),
                    p.gameMode.getGameModeForPlayer() == GameType.SPECTATOR,
                    team == null ? null : team.getName(), manage, p.connection.hasChannel(Sound.TYPE));
            ears.add(ear);
            byId.put(ear.id, ear);
            // a manage right granted or revoked mid-session — re-sync
            Boolean before = lastManage.put(ear.id, manage);
            // A null before means the player's first tick, already covered by the login sync, so
            // only a real change triggers a re-sync.
            if (before != null && before != manage) sync(p);
        }
        // Prunes departed players only once the map passes twice the online count plus 8: with 10
        // players online, cleanup runs when it holds more than 28 entries.
        if (lastManage.size() > ears.size() * 2 + 8) lastManage.keySet().retainAll(byId.keySet());
        snapshot = new Snapshot(server, VoiceData.get(server), List.copyOf(ears), byId);
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent e) { snapshot = null; lastManage.clear(); rate.clear(); }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent e) {
        if (e.getEntity() instanceof ServerPlayer p) sync(p);
    }

    /** Forward one speaking player's frame to everyone who should hear it. Relays the bytes as-is; the only
     *  spatial logic is to decide WHICH listeners get it and at what kind. */
    static void route(ServerPlayer from, Mic m) {
        Snapshot snap = snapshot;
        if (snap == null || snap.server != from.server) return;          // no tick state for this server
        VoiceSettings s = snap.data.settings();
        Ear me = snap.byId.get(from.getUUID());
        // The speaker must have been online at the last tick, voice must be enabled, and the
        // speaker must not be muted.
        if (me == null || !s.enabled() || snap.data.isMuted(me.id)) return;
        // Checked after the other tests, so frames rejected above do not use up the speaker's
        // quota.
        if (!allow(me.id)) return;                                        // rate limit: drop if spamming

        boolean end = (m.flags & F_END) != 0;
        // A broadcast needs the client's flag, the broadcast setting and the manage right from the
        // snapshot; otherwise the frame is routed normally.
        boolean broadcast = (m.flags & F_BROADCAST) != 0 && s.broadcast() && me.manage;
        // Adds 4 blocks beyond the configured range: range 24 gives reach 28, compared as a
        // squared distance of 784.
        double reach = s.range() + 4;

        for (Ear e : snap.ears) {
            // Skips the speaker and anyone whose client cannot receive Sound.
            if (e.id.equals(me.id) || !e.voice) continue;
            byte kind;
            // Broadcast wins over global mode, and global mode wins over proximity and team radio.
            if (broadcast) kind = BROADCAST;
            else if (s.global()) kind = RADIO;
            else {
                // Only spectating speakers are confined; a non-spectator's voice still reaches
                // nearby spectators.
                if (s.spectators() && me.spectator && !e.spectator) continue;   // a spectator's voice stays with spectators
                // Compares the dimension keys by identity.
                boolean sameDim = e.dim == me.dim;
                double dx = e.x - me.x, dy = e.y - me.y, dz = e.z - me.z;
                // Squared distance avoids a square root: dx 20, dy 0, dz 20 gives 800, beyond 784,
                // so at range 24 that listener is not near.
                boolean near = sameDim && dx * dx + dy * dy + dz * dz <= reach * reach;
                // Team radio reaches teammates in any dimension at any distance.
                boolean mate = s.teamRadio() && me.team != null && me.team.equals(e.team);
                // A nearby teammate hears the frame as NEAR rather than RADIO.
                if (near) kind = NEAR;
                else if (mate) kind = RADIO;
                else continue;
            }
            // Only F_END is passed on, since the broadcast bit is carried by kind; the same data
            // array goes into every Sound unchanged.
            PacketDistributor.sendToPlayer(e.player,
                    new Sound(me.id, m.seq, kind, end ? F_END : 0, m.data));
        }
    }

    // ── flood protection: at most 60 frames per second per player ────────────────────────────────────────────
    private static final Map<UUID, long[]> rate = new ConcurrentHashMap<>();

    private static boolean allow(UUID id) {
        // Whole-second windows: the count restarts each time the second changes.
        long now = System.currentTimeMillis() / 1000;
        long[] r = rate.computeIfAbsent(id, k -> new long[2]);
        // Frames from one player may arrive on several network threads, so the array is locked;
        // computeIfAbsent is atomic on ConcurrentHashMap.
        synchronized (r) {
            if (r[0] != now) { r[0] = now; r[1] = 0; }
            // Frames 1 to 60 within one second pass and the 61st returns false until the second
            // changes.
            return ++r[1] <= 60;
        }
    }

    /**
     * Reads straight from VoiceData, not the tick snapshot, so it reflects changes made since the
     * last tick.
     */
    public static VoiceSettings settingsOf(MinecraftServer server) { return VoiceData.get(server).settings(); }
    public static Set<UUID> mutedOf(MinecraftServer server) { return VoiceData.get(server).mutedCopy(); }
}
