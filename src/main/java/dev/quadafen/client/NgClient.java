package dev.quadafen.client;

import com.google.gson.JsonObject;

import dev.quadafen.Quadafen;
import dev.quadafen.NgConfig;
import dev.quadafen.client.ui.BetaGateScreen;
import dev.quadafen.common.Wire;
import dev.quadafen.common.client.ControlClient;
import dev.quadafen.common.client.Sessions;
import dev.quadafen.common.net.Connector;
import dev.quadafen.common.net.PipeBridge;
import dev.quadafen.common.net.Tunnel;
import dev.quadafen.names.Names;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.User;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.loading.FMLEnvironment;

/**
 * The client side of Quadafen: identity, the control server, our social data, and the
 * session runners.
 *
 * <p>The control connection and the session runners are rebuilt on each {@code connect()}.
 */
public final class NgClient {

    /**
     * Created lazily by the first get(); one instance for the whole game session.
     */
    private static NgClient instance;

    public final Hosting hosting = new Hosting(this);
    public final Joining joining = new Joining(this);
    public final NestClient nest = new NestClient(this);
    public final WorldExport export = new WorldExport(this);

    private ControlClient control;
    private Sessions sessions;

    /**
     * These fields are written from the control connection's callbacks and read by screens and
     * ticks, hence volatile. Work that touches the game is handed over with mc.execute.
     */
    private volatile ControlClient.State state = ControlClient.State.OFFLINE;
    private volatile String stateDetail;
    /**
     * Starts as an empty social message, so the list getters return empty lists before the first
     * snapshot. The first real snapshot is then diffed against an empty baseline, which
     * Notifications treats as "first delivery" and does not announce.
     */
    private volatile JsonObject social = Wire.msg("social");
    private volatile JsonObject versions; // what the server can fetch
    private volatile String myUuid = "";
    private volatile String myName = "";
    private volatile Set<String> features = Set.of();
    /** Owner flag from the welcome; {@link #isOwner()} also needs the allowlist feature. */
    private volatile boolean owner;
    private volatile JsonObject allowState;
    private volatile JsonObject slotResult; // last trial/redeem answer
    private volatile JsonObject betaResult; // last beta code answer
    /**
     * Screens compare this against their last seen value to decide whether to refresh.
     */
    private volatile int version;
    /**
     * Cleared by a beta_gate message and whenever the state leaves GATED, so the gate screen can
     * show again.
     */
    private volatile boolean gateShown;     // the beta gate screen was shown since the gate rose

    public static NgClient get() {
        if (instance == null) {
            instance = new NgClient();

            // Names also knows the people in our social snapshot. A function, not a
            // snapshot, so updates land as the model does.
            Names.extraKnown = instance::knownNames;

            // Client-side tunnel diagnostics land in latest.log instead of vanishing
            PipeBridge.debug = msg -> Quadafen.LOG.info("Quadafen: {}", msg);
        }
        return instance;
    }

    /** Open (or reopen) the control connection with the configured control server. */
    public synchronized void connect() {
        // A reconnect drops the old connection and every running session before new ones are
        // built. Otherwise the old runner would keep reacting to a connection that is gone.
        if (control != null) {
            control.stop();
            sessions.closeAll();
        }
        Minecraft mc = Minecraft.getInstance();
        User user = mc.getUser();
        // Dev runs and stub access tokens connect offline.
        boolean offline = !FMLEnvironment.production
                || user.getAccessToken().length() < 10;

        ControlClient.Target target = ControlClient.Target.parse(
                NgConfig.serverAddress(), NgConfig.fingerprint());
        control = new ControlClient(
                target,
                user.getName(),
                offline,
                serverId -> mc.getMinecraftSessionService()
                        .joinServer(user.getProfileId(), user.getAccessToken(), serverId),
                new ControlClient.Listener() {
                    @Override
                    public void onMessage(JsonObject msg) {
                        NgClient.this.onMessage(msg);
                    }

                    @Override
                    public void onState(ControlClient.State s, String detail) {
                        state = s;
                        stateDetail = detail;
                        // Any state but GATED drops the last beta answer, so a stale answer is not
                        // shown the next time the gate rises.
                        if (s != ControlClient.State.GATED) betaResult = null;
                        changed();
                        if (s == ControlClient.State.ONLINE) {
                            // Hand hosted state back to the server after a reconnect.
                            mc.execute(hosting::resendAfterReconnect);
                        }
                    }
                });
        // Version and hideIp are handed over before start(), so the first frames already carry
        // them. hideIp is a method reference, so config changes are read at send time.
        control.version(DataVersion.current(), DataVersion.mcName());
        control.hideIp(NgConfig::hideIp);
        sessions = new Sessions(control, hosting::lanPort, NgConfig::hideIp, new Sessions.Listener() {
            @Override
            public void step(String session, boolean host, Connector.Step step) {
                // Host-side steps are ignored here; only the joining side shows progress.
                if (!host) joining.onStep(session, step);
            }

            @Override
            public void guestReady(String session, int port, Tunnel.Path path, JsonObject world) {
                joining.onReady(session, port, path, world);
            }

            @Override
            public void hostLinked(String session, JsonObject peer, Tunnel.Path path) {
                hosting.onLinked(peer, path);
            }

            @Override
            public void failed(String session, boolean host, String reason) {
                // Only guest failures reach the join flow; both host and guest failures are
                // logged.
                if (!host) joining.onFailed(reason);
                Quadafen.LOG.info("Quadafen session {} failed: {}", session, reason);
            }
        });

        Quadafen.LOG.info("Quadafen: connecting to {} as {}{}",
                target.host() + ":" + target.port(), user.getName(),
                offline ? " (offline)" : "");
        // Started last: onMessage routes through sessions first, so sessions must exist before any
        // message can arrive.
        control.start();
    }

    /** Stop reconnecting and close down (game exit). */
    public synchronized void shutdown() {
        if (control != null) {
            control.stop();
            sessions.closeAll();
        }
    }

    private void onMessage(JsonObject m) {
        // Messages consumed by a session runner return here without bumping the version.
        if (sessions.handle(m)) return;
        Minecraft mc = Minecraft.getInstance();
        switch (Wire.type(m)) {
            case "welcome" -> {
                myUuid = Wire.str(m, "uuid", "");
                myName = Wire.str(m, "name", "");
                sessions.setStun(Wire.strs(m, "stun"));
                features = Set.copyOf(Wire.strs(m, "features"));
                owner = Wire.bool(m, "owner", false);
                // With no state, allowEnabled() reports on until a fresh allow_state arrives.
                allowState = null; // a fresh connection earns a fresh read
                mc.execute(nest::onOnline);
            }
            case "social" -> {
                // The previous snapshot is captured here so the client thread can diff it against
                // the new one.
                JsonObject before = social;
                social = m;
                mc.execute(() -> Notifications.socialChanged(before, m));
            }
            // Leases are queued here and applied on the client thread.
            case "nest_lease" -> {
                nest.queueLease(m);
                mc.execute(nest::drainLeases);
            }
            // Handled exactly like a lease
            case "nest_staff" -> {
                nest.queueLease(m);
                mc.execute(nest::drainLeases);
            }
            case "nest_moving" -> joining.onMoving(m);
            case "nest_rollback" -> joining.onRollback(m);
            case "nest_progress" -> joining.onNestProgress(m);
            case "nest_stale" -> mc.execute(() -> nest.onStale(m));
            case "nest_versions" -> versions = m;
            case "nest_download" -> export.onReply(m);
            case "allow_state" -> allowState = m;
            // Trial and redemption answers, kept until the screen clears them
            case "slot_result" -> slotResult = m;
            case "nest_refused" -> mc.execute(() -> nest.onRefused(m));
            // Resetting the flag lets tickGate open the gate screen again even while the state
            // stays GATED.
            case "beta_gate" -> gateShown = false; // next tick: the beta screen
            case "beta_result" -> betaResult = m;
            case "world_opened" -> mc.execute(() -> hosting.onOpened(m));
            case "invited" -> mc.execute(() -> Notifications.invited(m));
            case "join_ask" -> mc.execute(() -> hosting.onAsk(m));
            case "join_waiting" -> joining.onWaiting(m);
            case "join_rejected" -> joining.onRejected(Wire.str(m, "reason", "declined"));
            // The toast is queued to the client thread, like "invited" above.
            case "notice" -> mc.execute(() -> Notifications.notice(
                    Wire.str(m, "key", ""), Wire.strs(m, "args")));
            default -> {
            }
        }
        // Every other message bumps the version, unknown types included, so polling screens
        // refresh.
        changed();
    }

    /**
     * Send a control message. Returns false if not connected.
     * {@code status}, {@code join}, {@code join_answer} and {@code nest_play} frames carry
     * this install's {@code hideIp} switch.
     */
    public boolean send(String type, Consumer<JsonObject> fill) {
        // Read once, so a concurrent connect() swapping the connection cannot change it between
        // the null check and the send. Returns false only before the first connect().
        ControlClient c = control;
        if (c == null) return false;
        JsonObject m = Wire.msg(type);
        // A null fill sends a bare message of that type.
        if (fill != null) fill.accept(m);
        if ("status".equals(type) || "join".equals(type)
                || "join_answer".equals(type) || "nest_play".equals(type)) {
            m.addProperty("hideIp", NgConfig.hideIp());
        }
        return c.send(m);
    }

    /** Session runner access. */
    Sessions sessions() {
        return sessions;
    }

    // ---- state the screens poll -------------------------------------------------

    /** Bumped whenever something the screens show may have changed. */
    public synchronized void changed() {
        version++;
    }

    public int version() {
        return version;
    }

    public boolean online() {
        return state == ControlClient.State.ONLINE;
    }

    public ControlClient.State state() {
        return state;
    }

    public String stateDetail() {
        return stateDetail;
    }

    public String myUuid() {
        return myUuid;
    }

    /** The social snapshot (friends incl. status, incoming). */
    public JsonObject social() {
        return social;
    }

    public List<JsonObject> friends() {
        // Sorted on a copy, so the snapshot's own list keeps its order.
        List<JsonObject> list = new ArrayList<>(Wire.objs(social, "friends"));
        // hosting first, online next, offline last; name within each group
        list.sort((a, b) -> {
            int ra = rank(a), rb = rank(b);
            if (ra != rb) return Integer.compare(ra, rb);
            return Wire.str(a, "name", "").compareToIgnoreCase(Wire.str(b, "name", ""));
        });
        return list;
    }

    private static int rank(JsonObject f) {
        // Any world object counts as hosting, joinable or not.
        if (Wire.obj(f, "world") != null) return 0;
        return Wire.bool(f, "online", false) ? 1 : 2;
    }

    public List<JsonObject> incoming() {
        return Wire.objs(social, "incoming");
    }

    public List<JsonObject> outgoing() {
        return Wire.objs(social, "outgoing");
    }

    public List<JsonObject> blocked() {
        return Wire.objs(social, "blocked");
    }

    public List<JsonObject> invites() {
        return Wire.objs(social, "invites");
    }

    // ---- groups -------------------------------------------------------------------

    /** The groups in the social snapshot. */
    public List<JsonObject> groups() {
        return Wire.objs(social, "groups");
    }

    /** Pending group invitations. */
    public List<JsonObject> groupInvites() {
        return Wire.objs(social, "groupInvites");
    }

    public JsonObject groupById(String id) {
        if (id == null) return null;
        // Groups without an id compare as "", so an empty id matches the first such group.
        for (JsonObject g : groups()) if (id.equals(Wire.str(g, "id", ""))) return g;
        return null;
    }

    /** Feature-flagged: only when the server announces {@code groups}. */
    public boolean groupsSupported() {
        return supports("groups");
    }

    // ---- nests ------------------------------------------------------------------------

    /** The nests in the social snapshot: ones with a host first, then most recently
     * played first. */
    public List<JsonObject> nests() {
        List<JsonObject> list = new ArrayList<>(Wire.objs(social, "nests"));
        list.sort((a, b) -> {
            boolean pa = Wire.obj(a, "host") != null, pb = Wire.obj(b, "host") != null;
            // Nests with a host come first. Within each group the highest lastPlayed comes first,
            // and a missing lastPlayed counts as 0, so it sorts last.
            if (pa != pb) return pa ? -1 : 1;
            return Long.compare(Wire.lnum(b, "lastPlayed", 0), Wire.lnum(a, "lastPlayed", 0));
        });
        return list;
    }

    /** The snapshot's view of one nest by id, or null. */
    public JsonObject nestById(String id) {
        for (JsonObject h : Wire.objs(social, "nests")) {
            if (id.equals(Wire.str(h, "id", ""))) return h;
        }
        return null;
    }

    /** Looks a nest up by id; currently the same lookup as {@link #nestById(String)}. */
    public JsonObject nestAnywhere(String id) {
        return nestById(id);
    }

    /**
     * The familiar-name pool, uuid to name: friends, nest owners and members, and group
     * members. Entries with an empty name are dropped.
     */
    Map<String, String> knownNames() {
        // Insertion order is kept. A uuid seen again keeps its first position but takes the later
        // name, so group members override nest entries, which override friends. Entries without a
        // uuid all collapse onto the key "".
        Map<String, String> out = new LinkedHashMap<>();
        for (JsonObject f : Wire.objs(social, "friends")) {
            out.put(Wire.str(f, "uuid", ""), Wire.str(f, "name", ""));
        }
        for (JsonObject h : Wire.objs(social, "nests")) {
            JsonObject owner = Wire.obj(h, "owner");
            if (owner != null) out.put(Wire.str(owner, "uuid", ""), Wire.str(owner, "name", ""));
            for (JsonObject m : Wire.objs(h, "members")) {
                out.put(Wire.str(m, "uuid", ""), Wire.str(m, "name", ""));
            }
        }
        for (JsonObject g : groups()) {
            for (JsonObject m : Wire.objs(g, "members")) {
                out.put(Wire.str(m, "uuid", ""), Wire.str(m, "name", ""));
            }
        }
        // Empty names are removed only after merging. If a later source gives a uuid an empty
        // name, that uuid is dropped even when an earlier source named it.
        out.values().removeIf(String::isEmpty);
        return out;
    }

    // ---- the allowlist ------------------------------------------------------------------

    /** The owner flag from the welcome, when the server supports the allowlist. */
    public boolean isOwner() {
        // Both conditions must hold: a welcome owner flag on a server without the allowlist
        // feature reads as not owner.
        return owner && supports("allowlist");
    }

    public JsonObject allowState() {
        return allowState;
    }

    /** The last-known toggle; defaults to on while no state is known. */
    public boolean allowEnabled() {
        JsonObject s = allowState;
        // A missing "enabled" field also reads as on.
        return s == null || Wire.bool(s, "enabled", true);
    }

    /** Ask the server for a fresh allowlist state. */
    public void askAllowList() {
        send("allow_list", null);
    }

    // ---- launch slots -------------------------------------------------------------------

    public boolean supports(String feature) {
        return features.contains(feature);
    }

    /** What the server will fetch on request; null until the server sends it. */
    public JsonObject versions() {
        return versions;
    }

    /** Can this server speak slots at all. */
    public boolean slotsSupported() {
        return supports("slots");
    }

    /** Our {@code slots} state from the social snapshot, or null. */
    public JsonObject slots() {
        return Wire.obj(social, "slots");
    }

    public boolean slotsRequired() {
        JsonObject s = slots();
        // The requirement only applies when the server announces slots and the snapshot has a
        // slots object with required set.
        return slotsSupported() && s != null && Wire.bool(s, "required", false);
    }

    /** The last trial or redemption answer (success or refusal). */
    public JsonObject slotResult() {
        return slotResult;
    }

    public void clearSlotResult() {
        slotResult = null;
    }

    public void startTrial() {
        // The old answer is cleared first, so the screen waits for this request's answer. If not
        // connected, the send fails and the result simply stays empty.
        slotResult = null;
        send("slot_trial", null);
        changed();
    }

    /** Redemption: for one nest when {@code nest} is given, else for {@code slot} when
     * that is given. */
    public void redeemCode(String code, String nest, String slot) {
        slotResult = null;
        send("slot_redeem", m -> {
            m.addProperty("code", code);
            // A nest takes precedence over a slot. With neither, only the code is sent.
            if (nest != null) m.addProperty("nest", nest);
            else if (slot != null) m.addProperty("slot", slot);
        });
        changed();
    }

    // ---- the beta gate --------------------------------------------------------------------

    /** True while the beta gate is up. */
    public boolean gated() {
        return state == ControlClient.State.GATED;
    }

    /**
     * Ticked from the client loop: while gated, shows the beta gate screen once over the
     * title screen.
     */
    public void tickGate() {
        if (state != ControlClient.State.GATED) {
            gateShown = false;
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        // Only opens over the title screen; if another screen is up, it retries on a later tick
        // until shown.
        if (!gateShown && mc.screen instanceof TitleScreen) {
            gateShown = true;
            mc.setScreen(new BetaGateScreen(mc.screen));
        }
    }

    /** The last beta code answer. */
    public JsonObject betaResult() {
        return betaResult;
    }

    public void redeemBeta(String code) {
        betaResult = null;
        send("beta_redeem", m -> m.addProperty("code", code));
        changed();
    }

    // ---- webhooks: for a nest, or else for a group --------------------------------------

    public void setWebhook(String nest, String group, String url) {
        send("webhook_set", m -> {
            // The nest takes precedence. With both null, "group" is added with a null value, which
            // Gson stores as JSON null.
            if (nest != null) m.addProperty("nest", nest); else m.addProperty("group", group);
            m.addProperty("url", url);
        });
    }

    public void testWebhook(String nest, String group) {
        send("webhook_test", m -> {
            if (nest != null) m.addProperty("nest", nest); else m.addProperty("group", group);
        });
    }

    public String myName() {
        return myName;
    }

    /** Human-readable connection state for the indicator/screens. */
    public Component stateText() {
        return switch (state) {
            case ONLINE -> Component.translatable("quadafen.state.online");
            case GATED -> Component.translatable("quadafen.state.gated");
            case CONNECTING -> Component.translatable("quadafen.state.connecting");
            case REFUSED -> Component.translatable(
                    "quadafen.state.refused." + (stateDetail == null ? "error" : stateDetail));
            case OFFLINE -> Component.translatable("quadafen.state.offline");
        };
    }
}
