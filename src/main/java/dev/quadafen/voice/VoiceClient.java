package dev.quadafen.voice;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.quadafen.Quadafen;
import dev.quadafen.audio.Audio;
import dev.quadafen.audio.Codec;
import dev.quadafen.audio.Devices;
import dev.quadafen.audio.MicCapture;
import dev.quadafen.audio.Playback;
import dev.quadafen.audio.Spatial;
import dev.quadafen.client.ui.Atlas;
import dev.quadafen.client.ui.NgTheme;
import dev.quadafen.client.ui.Px;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Camera;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityAttachment;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderNameTagEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Matrix4f;

/**
 * The client half of voice: opens the system mic and speakers, encodes what you capture, sends it
 * to the server, and mixes in what the server relays back. Also owns the talk keys and the small
 * HUD/nametag indicators. Only touched on the client; {@link Voice} handles the wire.
 *
 * <p>Lifecycle: {@link #onTick} is the single engine. Each tick it decides purely from
 * {@link VoicePrefs} + your in-world state whether to have the mic and speakers open right now,
 * opening/closing the audio devices to match. Devices close when nobody's on a server.
 */
public final class VoiceClient {
    /**
     * Push-to-talk key. It is sampled every tick into talkHeld, which the capture thread reads
     * through mic.pushed.
     */
    public static final KeyMapping TALK = new KeyMapping("key.quadafen.voice.talk",
            InputConstants.Type.KEYSYM, InputConstants.KEY_V, "key.categories.quadafen");
    /** Quick-mute toggle. */
    public static final KeyMapping MUTE = new KeyMapping("key.quadafen.voice.mute",
            InputConstants.Type.KEYSYM, InputConstants.KEY_M, "key.categories.quadafen");
    /** Admin/operator broadcast key. Actual transmission still requires manage rights + server flag. */
    public static final KeyMapping BROADCAST = new KeyMapping("key.quadafen.voice.broadcast",
            InputConstants.Type.KEYSYM, InputConstants.KEY_B, "key.categories.quadafen");

    /**
     * Playback key for the sidetone stream. It is a String rather than a UUID so place() skips it
     * and never gives it spatial gain.
     */
    private static final String SELF = "self";

    // testing hooks: a positive frequency swaps the mic for a tone (hostless verification of the
    // whole path), and nullOut stands in for output devices. neither changes normal operation.
    private static final double TEST_TONE =
            Double.parseDouble(System.getProperty("quadafen.voice.tone", "0"));
    /**
     * Boolean.getBoolean is true only when the property equals "true", ignoring case; any other
     * value or no property leaves speakers real.
     */
    private static final boolean TEST_NO_SPEAKERS = Boolean.getBoolean("quadafen.voice.nullOut");

    private VoiceClient() {}

    /**
     * Whether the server has sent voice settings and the Quadafen voice channel is on the live
     * connection. False on a client with the mod but no server plugin.
     */
    public static boolean available() {
        // settings is non-null only between an onConfig and the next tick spent out of a world,
        // since onTick nulls it then.
        return settings != null && channelUp();
    }

    private static boolean channelUp() {
        ClientPacketListener conn = Minecraft.getInstance().getConnection();
        return conn != null && conn.hasChannel(Voice.Mic.TYPE);
    }

    // ---- state pushed from the server -------------------------------------------------------

    private static volatile VoiceSettings settings;     // null = voice unavailable on this world
    private static volatile boolean canManage;          // server allows us to manage world voice
    /**
     * Always replaced whole with an immutable set, never edited in place, so readers on other
     * threads see either the old set or the new one.
     */
    private static volatile Set<UUID> serverMuted = Set.of();
    private static boolean helloSent;

    public static VoiceSettings settings() {
        return settings;
    }

    public static boolean canManage() {
        return canManage;
    }

    public static boolean serverMuted(UUID u) {
        return serverMuted.contains(u);
    }

    public static boolean meServerMuted() {
        Minecraft mc = Minecraft.getInstance();
        return mc.player != null && serverMuted.contains(mc.player.getUUID());
    }

    // ---- subsystems -------------------------------------------------------------------------

    private static MicCapture mic;
    private static String micDevice;
    private static long micRetryAt;
    /** Last reason the mic couldn't open, for the settings UI. */
    public static volatile String micError;

    /** Live capture level in dBFS, for the settings VU meter. */
    public static float micLevelDb() {
        // Read once into a local because the tick thread can null or replace mic between a check
        // and a use.
        MicCapture m = mic;
        // -90 dBFS stands in for silence when no mic is open.
        return m == null ? Audio.FLOOR_DB : m.levelDb;
    }

    /** Whether the mic is currently physically open (settings page state). */
    public static boolean micOpen() {
        MicCapture m = mic;
        return m != null && m.alive();
    }

    /** Whether we are transmitting voice right now. */
    public static boolean talking() {
        MicCapture m = mic;
        // Both must hold: the capture reports speech or a held key, and this tick allowed sending.
        return m != null && m.talking && sending;
    }

    /** Whether we are transmitting as a broadcast right now. */
    public static boolean broadcasting() {
        return talking() && broadcastHeld;
    }

    private static Playback playback;
    private static String outDevice;
    private static long outRetryAt;
    /** As {@link #micError}, for the speakers. */
    public static volatile String outError;
    private static Codec.Encoder encoder;
    private static Codec.Decoder selfDecoder; // for sidetone
    private static int seq;

    /** Whether the given player's stream is currently audible. */
    public static boolean talking(UUID u) {
        Playback p = playback;
        if (p == null) {
            return false;
        }
        Playback.Stream s = p.existing(u);
        return s != null && s.audible();
    }

    /** Left/right energy of the given player's stream; zeros if there is none. */
    public static double[] energy(UUID u) {
        Playback p = playback;
        Playback.Stream s = p == null ? null : p.existing(u);
        // New arrays on every call, so a caller can't alter a stream's values through them.
        return s == null ? new double[]{0.0, 0.0} : new double[]{s.energyL, s.energyR};
    }

    /** Whether the speakers are currently open. */
    public static boolean outputOpen() {
        Playback p = playback;
        return p != null && p.alive();
    }

    /**
     * One decoder per speaker, created on their first audible packet. All four maps are cleared
     * whenever a tick finds us out of a world.
     */
    private static final Map<UUID, Codec.Decoder> decoders = new ConcurrentHashMap<>();
    private static final Map<UUID, Byte> kinds = new ConcurrentHashMap<>(); // speaker kind, for icons and placement
    private static final Map<UUID, Integer> lastSeq = new ConcurrentHashMap<>(); // loss concealment
    private static final Map<UUID, Integer> wallCache = new ConcurrentHashMap<>();

    // per-tick flags the capture thread reads
    private static volatile boolean talkHeld;
    private static volatile boolean broadcastHeld;
    private static volatile boolean sending;
    private static int ticks;

    // ---- settings UI hooks ------------------------------------------------------------------

    /** While true, the mic opens with no server requirement, feeding the level meter only. */
    public static volatile boolean screenOpen;
    /** While true, you hear yourself through the speakers at full volume. */
    public static volatile boolean testing;

    /** Ask the server for our voice config. Called once per connection. */
    public static void hello() {
        if (channelUp()) {
            PacketDistributor.sendToServer(new Voice.Hello());
        }
    }

    /** Admin: push new world settings. */
    public static void setWorldSettings(VoiceSettings s) {
        if (canManage && channelUp()) {
            PacketDistributor.sendToServer(new Voice.SetConfig(s));
        }
    }

    /** Admin: set or clear a server mute. */
    public static void serverMute(UUID who, boolean on) {
        if (canManage && channelUp()) {
            PacketDistributor.sendToServer(new Voice.Mute(who, on));
        }
    }

    /**
     * Close both devices so the next tick reopens them from the current prefs, without waiting
     * out any retry backoff.
     */
    public static void reopen() {
        closeMic();
        closeOutput();
        // Zeroing both retry times lets the very next tick reopen, even inside a 3 s or 10 s
        // backoff.
        micRetryAt = 0;
        outRetryAt = 0;
    }

    /** Quick-mute toggle (the {@link #MUTE} key), with instant feedback in the action bar. */
    public static void toggleMute() {
        VoicePrefs p = VoicePrefs.get();
        p.micMuted = !p.micMuted;
        p.save();
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null) {
            mc.player.displayClientMessage(Component.translatable(p.micMuted
                    ? "quadafen.voice.muted" : "quadafen.voice.unmuted"), true);
        }
    }

    static void onConfig(Voice.Config c) {
        settings = c.settings();
        canManage = c.canManage();
        // Immutable copy, so nothing done later to the packet's collection shows up here.
        serverMuted = Set.copyOf(c.muted());
    }

    static void onSound(Voice.Sound s) {
        // track the speaker's kind for every packet, silence included, for the indicators
        kinds.put(s.from(), s.kind());

        // A flag value of 2 or an empty payload ends the speaker's burst. Dropping lastSeq means
        // the next burst starts without concealing a false gap.
        if ((s.flags() & Voice.F_END) != 0 || s.data().length == 0) {
            lastSeq.remove(s.from());
            return; // they stopped
        }
        Codec.Decoder d = decoders.computeIfAbsent(s.from(), id -> new Codec.Decoder());
        Playback pb = playback;
        // a gap in sequence numbers is lost audio — conceal up to three frames instead of
        // snapping the waveform and clicking
        Integer last = lastSeq.put(s.from(), s.seq());
        if (last != null && pb != null) {
            int gap = s.seq() - last - 1;
            for (int i = 0; i < Math.min(gap, 3); i++) {
                pb.push(s.from(), d.conceal());
            }
        }
        // Decoding runs even with no speakers open, so the decoder's state keeps following the
        // stream.
        short[] pcm = d.decode(s.data());
        if (pb != null) {
            pb.push(s.from(), pcm);
        }
    }

    // ---- the engine -------------------------------------------------------------------------

    @SubscribeEvent
    public static void onTick(ClientTickEvent.Post e) {
        ticks++;
        Minecraft mc = Minecraft.getInstance();
        VoicePrefs p = VoicePrefs.get();
        // Being in a level isn't enough; without the voice channel this counts as out of world and
        // everything resets.
        boolean inWorld = mc.level != null && mc.player != null && channelUp();

        // connection lifecycle: reset server-supplied state, and say hello once per connection
        if (!inWorld) {
            settings = null;
            canManage = false;
            serverMuted = Set.of();
            // Cleared so the next connection sends its own hello.
            helloSent = false;
            decoders.clear();
            kinds.clear();
            lastSeq.clear();
            wallCache.clear();
        } else if (!helloSent) {
            helloSent = true;
            hello();
        }
        VoiceSettings s = settings;
        // Voice needs the server's enabled flag and the local preference both on.
        boolean worldVoice = inWorld && s != null && s.enabled() && p.enabled;

        // the mute toggle only exists where there is a voice channel to mute
        while (MUTE.consumeClick()) {
            if (worldVoice) {
                toggleMute();
            }
        }

        talkHeld = TALK.isDown();
        // Holding the key alone never broadcasts; manage rights and the server's broadcast flag
        // are also required.
        broadcastHeld = BROADCAST.isDown() && canManage && s != null && s.broadcast();
        // Testing stops sending, so the mic test is never heard by others.
        sending = worldVoice && !p.micMuted && !meServerMuted() && !testing;

        // ---- capture lifecycle (mic) ----
        boolean wantMic = sending || screenOpen || testing;
        // Reads as (worldVoice && !deafened) || testing. Testing opens the speakers even when
        // deafened or outside a world.
        boolean wantOut = worldVoice && !p.deafened || testing;

        // retry pacing: a missing device must not re-open (and re-throw) every tick
        long now = System.currentTimeMillis();

        if (wantMic) {
            // a capture that died (unplugged device) is reaped here so the retry below can
            // reopen it
            if (mic != null && (!mic.alive() || !Objects.equals(micDevice, p.input))) {
                if (!mic.alive() && mic.error != null) {
                    micError = mic.error;
                }
                closeMic(); // the input changed, or the dead device can't reopen
                micRetryAt = now + 3000;
            }
            if (mic == null && now >= micRetryAt) {
                openMic(p);
            }
        } else if (mic != null) {
            closeMic();
        }
        if (mic != null) {
            // Percent to linear gain: 100 gives 1.0, 50 gives 0.5.
            mic.gain = p.micVolume / 100f;
            mic.thresholdDb = p.threshold;
            // Holding broadcast forces push mode even under voice activation, so a broadcast lasts
            // only while a key is held.
            mic.mode = !p.push() && !broadcastHeld ? MicCapture.Mode.VOICE : MicCapture.Mode.PUSH;
            // Testing still needs transmitted frames, since the sidetone is fed from the frame
            // callback.
            mic.transmit = sending || testing;
        }

        // ---- playback lifecycle (speakers) ----
        if (wantOut) {
            if (playback != null && (!playback.alive() || !Objects.equals(outDevice, p.output))) {
                if (!playback.alive() && playback.error != null) {
                    outError = playback.error;
                }
                closeOutput(); // dead or changed — both force a fresh open
                outRetryAt = now + 3000;
            }
            if (playback == null && now >= outRetryAt) {
                openOutput(p);
            }
        } else if (playback != null) {
            closeOutput();
        }

        if (playback != null) {
            playback.master = p.speakerVolume / 100f;
            if (inWorld) {
                place(mc, p, s);
            }
            // the tester rides the output as an "out of the world" voice: full volume, no move
            Playback.Stream self = playback.existing(SELF);
            if (self != null) {
                self.left = self.right = testing ? 1f : 0f;
                if (!testing) {
                    playback.remove(SELF);
                }
            }
        }
    }

    private static void openMic(VoicePrefs p) {
        try {
            MicCapture.Source src = TEST_TONE > 0
                    ? MicCapture.tone(TEST_TONE, -18f, 1000, 0)
                    : MicCapture.device(p.input);
            encoder = new Codec.Encoder(32000);
            selfDecoder = new Codec.Decoder();
            mic = new MicCapture(src, new MicCapture.Listener() {
                @Override
                public void frame(short[] pcm) {
                    // Runs on the capture thread. While testing, the encoded frame is decoded
                    // locally for sidetone and never sent.
                    byte[] pkt = encoder.encode(pcm);
                    if (testing) {
                        Playback pb = playback;
                        if (pb != null) {   // straight through the decoder — no server involved
                            pb.push(SELF, selfDecoder.decode(pkt));
                        }
                        return;
                    }
                    // The broadcast flag is read per frame, so letting go of the key mid-burst
                    // turns the remaining frames into ordinary ones.
                    send(new Voice.Mic(seq++, broadcastHeld ? Voice.F_BROADCAST : (byte) 0, pkt));
                }

                @Override
                public void stopped() {
                    if (!testing) {
                        // An empty payload with flag 2 is the end marker that onSound treats as
                        // the stream stopping. It is skipped while testing because nothing was
                        // sent.
                        send(new Voice.Mic(seq++, Voice.F_END, new byte[0]));
                    }
                    // Reset so the next burst doesn't carry encoder state over from this one.
                    encoder.reset();
                }
            });
            mic.pushed = () -> talkHeld || broadcastHeld;
            micDevice = p.input;
            micError = null;
            mic.start();
        } catch (Exception | LinkageError x) { // absence of a device is normal, keep retrying
            micError = x.getMessage() != null ? x.getMessage() : x.toString();
            // A failed open waits 10 s, longer than the 3 s after a device dies mid-use.
            micRetryAt = System.currentTimeMillis() + 10_000; // back off before the next attempt
            micDevice = p.input;
            Quadafen.LOG.warn("Quadafen voice: microphone unavailable: {}", micError);
        }
    }

    /**
     * The channel can unregister between the "is the channel up" check and the write, and this
     * runs on the capture thread. Dropping one frame is harmless; letting the exception escape
     * is not.
     */
    private static void send(Voice.Mic m) {
        try {
            if (channelUp()) {
                PacketDistributor.sendToServer(m);
            }
        } catch (RuntimeException x) {
            // frame dropped
        }
    }

    private static void closeMic() {
        if (mic != null) {
            mic.close();
        }
        mic = null;
    }

    private static void openOutput(VoicePrefs p) {
        try {
            Playback.Sink sink = TEST_NO_SPEAKERS
                    ? Playback.paced()
                    : Playback.device(Devices.openOutput(p.output, 4));
            playback = new Playback(sink).start();
            outDevice = p.output;
            outError = null;
        } catch (Exception | LinkageError x) { // absence of a device is normal, keep retrying
            outError = x.getMessage() != null ? x.getMessage() : x.toString();
            outRetryAt = System.currentTimeMillis() + 10_000;
            outDevice = p.output;
            Quadafen.LOG.warn("Quadafen voice: speakers unavailable: {}", outError);
        }
    }

    private static void closeOutput() {
        if (playback != null) {
            playback.close();
        }
        playback = null;
    }

    // ---- spatial placement ------------------------------------------------------------------

    private static void place(Minecraft mc, VoicePrefs p, VoiceSettings s) {
        Camera cam = mc.gameRenderer.getMainCamera();
        Vec3 ear = cam.getPosition();
        float yaw = cam.getYRot();

        for (Map.Entry<Object, Playback.Stream> entry : playback.streams().entrySet()) {
            // only player streams are placed; the tester's stream is keyed by a string
            if (!(entry.getKey() instanceof UUID u)) {
                continue;
            }
            Playback.Stream st = entry.getValue();
            // A muted or deafened listener hears nothing. Otherwise per-player volume is a
            // percent, so 150 gives 1.5.
            float vol = p.isMuted(u) || p.deafened ? 0f : p.volumeOf(u) / 100f;
            byte kind = kinds.getOrDefault(u, Voice.NEAR);
            float gain;
            float pan = 0f;

            float muffle = 0f;
            // Kind 2 and kind 1 ignore distance and walls. With no settings, everything
            // non-broadcast falls back to the 0.85 gain.
            if (kind == Voice.BROADCAST) {
                gain = 1f;                       // broadcast: heard everywhere
            } else if (kind == Voice.RADIO || s == null) {
                gain = 0.85f;                    // radio: a presence in your speakers, not a head
            } else {
                Player speaker = mc.level.getPlayerByUUID(u);
                if (speaker == null) {
                    // This speaker isn't loaded in our level, so there is no position to place
                    // them at.
                    gain = s.global() ? 1f : 0f; // untracked: global shows up, proximity does not
                } else {
                    Vec3 mouth = speaker.getEyePosition();
                    double dist = ear.distanceTo(mouth);
                    gain = Spatial.falloff(dist, s.near(), s.range());
                    pan = Spatial.pan(mouth.x - ear.x, mouth.z - ear.z, yaw);
                    if (s.walls() != VoiceSettings.WALLS_THROUGH && gain > 0f) {
                        // wall tracing is the costly part, so refresh it every fourth tick per
                        // speaker and reuse the cached count in between
                        Integer cached = wallCache.get(u);
                        // Adding the UUID hash staggers speakers across ticks. Java's % can be
                        // negative for a negative hash, but == 0 still hits one tick in four.
                        if (cached == null || (ticks + u.hashCode()) % 4 == 0) {
                            cached = walls(mc.level, ear, mouth);
                            wallCache.put(u, cached);
                        }
                        int n = cached;
                        if (n > 0) {
                            if (s.walls() == VoiceSettings.WALLS_BLOCKED) {
                                gain = 0f;   // walls mode 2: any wall blocks the sound entirely
                            } else {
                                // Example: wallLoss 40 through 2 walls gives 0.6^2 = 0.36 of the
                                // gain and muffle 0.7. With 3 walls muffle reaches 1.05, which is
                                // capped at 1.
                                gain *= (float) Math.pow(1 - s.wallLoss() / 100.0, n);
                                muffle = Math.min(1f, 0.35f * n); // each wall robs the high end
                            }
                        }
                    }
                }
            }

            float[] ears = Spatial.ears(gain * vol, pan, p.stereo);
            st.left = ears[0];
            st.right = ears[1];
            st.muffle = muffle;
        }
    }

    /**
     * Counts solid full-render blocks on the line between two points. Leaves, glass and slabs
     * don't count. Coarse quarter-block sampling, capped at eight.
     */
    static int walls(Level level, Vec3 from, Vec3 to) {
        Vec3 d = to.subtract(from);
        double len = d.length();
        // Points under a block apart never count a wall.
        if (len < 1.0) {
            return 0;
        }
        // Example: 3.0 blocks gives 12 steps and samples at t = 1/12 through 11/12. The endpoints
        // themselves are never sampled.
        int steps = (int) Math.ceil(len / 0.25); // roughly quarter-block resolution
        int n = 0;
        BlockPos last = null;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int i = 1; i < steps; i++) {
            double t = (double) i / steps;
            pos.set(from.x + d.x * t, from.y + d.y * t, from.z + d.z * t);
            if (pos.equals(last)) {
                continue; // 0.25-block steps walk the same block several times in a row
            }
            // An immutable copy is kept because pos is mutated on the next step.
            last = pos.immutable();
            BlockState st = level.getBlockState(pos);
            // ++n runs only for solid blocks, because && short-circuits.
            if (st.isSolidRender(level, pos) && ++n >= 8) {
                return n; // eight walls is enough; stop paying for the rest
            }
        }
        return n;
    }

    // ---- the HUD: recessed chips, themed icons -----------------------------------------------

    @SubscribeEvent
    public static void onHud(RenderGuiEvent.Post e) {
        Minecraft mc = Minecraft.getInstance();
        VoicePrefs p = VoicePrefs.get();
        if (p.hud && !mc.options.hideGui && mc.player != null && available()
                && settings.enabled() && p.enabled) {
            GuiGraphics g = e.getGuiGraphics();
            int x = 4;
            // 22 px up from the bottom leaves room for the chat input.
            int y = g.guiHeight() - 22; // just above the chat input

            // your own mic state
            String icon = p.deafened ? "icon_speaker_off"
                    : p.micMuted || meServerMuted() ? "icon_mic_off"
                    : broadcasting() ? "icon_broadcast"
                    : talking() ? "icon_mic_on"
                    : p.push() ? "icon_mic" : null;
            if (icon != null) {
                Component bc = broadcasting() ? Component.translatable("quadafen.voice.hud.broadcast") : null;
                // The chip is 20 px for the icon alone. While broadcasting it grows by 6 px plus
                // the label width.
                NgTheme.chip(g, x - 2, y - 2, 20 + (bc == null ? 0 : 6 + Px.font().width(bc)), 20);
                Atlas.draw(g, icon, x, y);
                if (bc != null) {
                    g.drawString(Px.font(), bc, x + 18, y + 4, NgTheme.ACCENT_TEXT, false);
                }
            }

            // who's speaking right now — chips stacked top-left, out of the action bar's way
            int ly = 4;
            for (Map.Entry<UUID, Byte> entry : kinds.entrySet()) {
                // Kind 0 gets no chip here; only kinds 1 and 2 are listed, and only while audible.
                if (entry.getValue() == Voice.NEAR || !talking(entry.getKey())) {
                    continue;
                }
                PlayerInfo info = mc.getConnection() == null ? null
                        : mc.getConnection().getPlayerInfo(entry.getKey());
                // Speakers missing from the tab list are skipped.
                if (info == null) {
                    continue;
                }
                // prefer the in-world display name, fall back to the profile name
                Component name = mc.level == null ? null
                        : Optional.ofNullable(mc.level.getPlayerByUUID(entry.getKey()))
                        .map(pl -> pl.getDisplayName()).orElse(null);
                Component shown = name != null ? name
                        : Component.literal(info.getProfile().getName());
                NgTheme.chip(g, 2, ly - 2, 26 + Px.font().width(shown), 20);
                Atlas.draw(g, entry.getValue() == Voice.BROADCAST
                        ? "icon_broadcast" : "icon_mic_on", 4, ly);
                g.drawString(Px.font(), shown, 22, ly + 4, NgTheme.INK, false);
                // Each chip row takes 18 px.
                ly += 18;
            }
        }
    }

    @SubscribeEvent
    public static void onNameTag(RenderNameTagEvent e) {
        if (!(e.getEntity() instanceof Player pl) || e.canRender().isFalse()) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        if (!talking(pl.getUUID()) || !Minecraft.renderNames() || pl == mc.getCameraEntity()
                || mc.player == null || pl.isInvisibleTo(mc.player)) {
            return;
        }
        EntityRenderDispatcher dispatcher = mc.getEntityRenderDispatcher();
        // 64 blocks, compared squared (4096) to avoid a square root.
        if (dispatcher.distanceToSqr(pl) > 64 * 64) {
            return;
        }
        Vec3 at = pl.getAttachments().getNullable(EntityAttachment.NAME_TAG, 0,
                pl.getViewYRot(e.getPartialTick()));
        if (at == null) {
            return;
        }
        PoseStack pose = e.getPoseStack();
        pose.pushPose();
        // Half a block above the name-tag attachment point.
        pose.translate(at.x, at.y + 0.5, at.z);
        pose.mulPose(dispatcher.cameraOrientation());
        // The negative y scale flips to y-down, as text rendering uses. At 0.025 per unit, the
        // 9-unit icon is about 0.225 blocks.
        pose.scale(0.025f, -0.025f, 0.025f);
        float w = mc.font.width(e.getContent());
        icon(pose, e.getMultiBufferSource(),
                kinds.getOrDefault(pl.getUUID(), Voice.NEAR) == Voice.BROADCAST
                        ? "icon_broadcast" : "icon_speaker",
                -w / 2f - 11f, -1f, 9f, e.getPackedLight());
        pose.popPose();
    }

    private static void icon(PoseStack pose, MultiBufferSource buf, String name,
            float x, float y, float size, int light) {
        Atlas.Region r = Atlas.region(name);
        if (r == null) {
            return;
        }
        VertexConsumer vc = buf.getBuffer(RenderType.text(Atlas.TEXTURE));
        Matrix4f m = pose.last().pose();
        // UVs assume a 256×256 atlas. Example: x 32, w 16 gives u from 0.125 to 0.1875.
        float u0 = r.x() / 256f, v0 = r.y() / 256f, u1 = (r.x() + r.w()) / 256f, v1 = (r.y() + r.h()) / 256f;
        vc.addVertex(m, x, y, 0f).setColor(255, 255, 255, 255).setUv(u0, v0).setLight(light);
        vc.addVertex(m, x, y + size, 0f).setColor(255, 255, 255, 255).setUv(u0, v1).setLight(light);
        vc.addVertex(m, x + size, y + size, 0f).setColor(255, 255, 255, 255).setUv(u1, v1).setLight(light);
        vc.addVertex(m, x + size, y, 0f).setColor(255, 255, 255, 255).setUv(u1, v0).setLight(light);
    }

    // ---- who's here --------------------------------------------------------------------------

    /** Online players, self first, then alphabetical — the settings roster's data source. */
    public static List<PlayerInfo> players() {
        Minecraft mc = Minecraft.getInstance();
        List<PlayerInfo> out = new ArrayList<>();
        if (mc.getConnection() == null) {
            return out;
        }
        out.addAll(mc.getConnection().getOnlinePlayers());
        UUID me = mc.player == null ? null : mc.player.getUUID();
        // Self sorts first, then names ignoring case. With no player, me is null, nothing matches,
        // and the list is plain alphabetical.
        out.sort((a, b) -> {
            boolean am = a.getProfile().getId().equals(me), bm = b.getProfile().getId().equals(me);
            if (am != bm) {
                return am ? -1 : 1;
            }
            return a.getProfile().getName().compareToIgnoreCase(b.getProfile().getName());
        });
        return out;
    }
}
