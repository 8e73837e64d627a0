package dev.quadafen.client;

import com.google.gson.JsonObject;

import dev.quadafen.client.ui.ConnectingScreen;
import dev.quadafen.common.Codes;
import dev.quadafen.common.Wire;
import dev.quadafen.common.net.Connector;
import dev.quadafen.common.net.Tunnel;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.DisconnectedScreen;
import net.minecraft.client.gui.screens.GenericMessageScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.network.Connection;
import net.minecraft.network.DisconnectionDetails;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;

/**
 * The guest side of joining a world or a Nest: the phase, the link, and
 * the hand-off to the game.
 */
public final class Joining {

    /**
     * Phases run IDLE, then CHECK_MODS or ASKING, then WAITING_HOST or WAITING_NEST, then
     * CONNECTING and ENTERING, and back to IDLE once the game is connecting. FAILED holds a
     * rejection until the next reset.
     */
    public enum Phase { IDLE, CHECK_MODS, ASKING, WAITING_HOST, WAITING_NEST, CONNECTING, ENTERING, FAILED }

    private final NgClient c;
    Joining(NgClient client) { c = client; }

    private volatile Phase phase = Phase.IDLE;
    private volatile Connector.Step step;
    private volatile Tunnel.Path path;
    private volatile String reason;
    private volatile JsonObject world;
    private volatile String code;
    private volatile String session;
    private volatile boolean request;
    /** The local proxy address this client was last sent to by us. */
    private volatile String localAddress;
    private List<String> missing = List.of();
    private List<String> differing = List.of();

    /** The Nest being joined or waited on; null otherwise. */
    private volatile String nest;
    private volatile String nestStage = "";
    private volatile int nestPct;
    private volatile String nestHost;
    private volatile JsonObject following;
    /** The name of where the current Nest is moving to; null while it is going nowhere. */
    private volatile String followingNext;
    private long waitingSince;
    private long pokedAt;
    /** The Nest of the session last entered through the local proxy. */
    private volatile String sessionNest;
    /** Until when a held disconnect waits for the Nest to come back; 0 when not waiting. */
    private long checkingUntil;
    private Screen heldDisconnect;

    public Phase phase() { return phase; }
    public Connector.Step step() { return step; }
    public Tunnel.Path path() { return path; }
    public String reason() { return reason; }
    public JsonObject world() { return world; }
    public boolean isRequest() { return request; }
    public List<String> missingMods() { return missing; }
    public List<String> differingMods() { return differing; }
    public String nest() { return nest; }
    public String nestStage() { return nestStage; }
    public int nestPct() { return nestPct; }
    public String nestHost() { return nestHost; }
    public String followingNext() { return followingNext; }

    public boolean following() { return following != null; }

    /** Whether the server this client is on is the local proxy we sent it to. */
    public boolean viaQuadafen() {
        var s = Minecraft.getInstance().getCurrentServer();
        return s != null && localAddress != null && localAddress.equals(s.ip);
    }

    void left() {}

    /** A world to join: open the client side of the handshake. */
    public void joinWorld(JsonObject w) {
        reset(); followingNext = null; stopChecking();
        world = w;
        // A world counts as a request only when it can be requested but not joined directly.
        request = Wire.bool(w, "requestable", false) && !Wire.bool(w, "joinable", false);
        compareMods(Wire.strs(w, "mods"));
        var mc = Minecraft.getInstance();
        if (!missing.isEmpty()) {
            phase = Phase.CHECK_MODS;
            mc.setScreen(new ConnectingScreen(mc.screen));
        } else {
            phase = Phase.ASKING;
            mc.setScreen(new ConnectingScreen(mc.screen));
            sendJoin();
        }
        c.changed();
    }

    /** A Nest to play: the same handshake, by the Nest's id, with the same mod check. */
    public void playNest(JsonObject view) {
        reset(); followingNext = null; stopChecking();
        world = view;
        nest = Wire.str(view, "id", "");
        compareMods(Wire.strs(view, "mods"));
        var mc = Minecraft.getInstance();
        if (!missing.isEmpty()) {
            phase = Phase.CHECK_MODS;
            mc.setScreen(new ConnectingScreen(mc.screen));
        } else {
            // The phase stays IDLE here until sendJoin sets ASKING.
            mc.setScreen(new ConnectingScreen(mc.screen));
            sendJoin();
        }
        c.changed();
    }

    /** A Nest is moving: remember where to follow it, or follow now when its
     *  host was lost. Nothing more when it is the Nest we are already asking
     *  for or waiting on. */
    void onMoving(JsonObject m) {
        var server = Wire.obj(m, "server");
        var next = Wire.obj(m, "next");
        var hid = Wire.str(m, "nest", "");
        var lost = Wire.bool(m, "lost", false);
        followingNext = next == null ? null : Wire.str(next, "name", "?");
        // For the Nest we are already asking for or waiting on, nothing is followed, but
        // followingNext is still updated above.
        if (hid.equals(nest) && (phase == Phase.WAITING_NEST || phase == Phase.ASKING)) {
            stopChecking(); c.changed(); return;
        }
        // Consumed by takeOverDisconnect or followNest.
        following = server; // followed when the world closes
        // followLost drives the Minecraft instance, so it runs on the game thread.
        if (lost) Minecraft.getInstance().execute(this::followLost);
        c.changed();
    }

    /** A Nest was rolled back: tell the player which one. */
    void onRollback(JsonObject m) {
        DevAutoTest.rollbacks++;
        var name = Wire.str(m, "name", "?");
        Minecraft.getInstance().execute(() ->
            Notifications.notice("quadafen.notice.nest_rollback", List.of(name)));
    }

    /** A followed Nest's host went away: leave the current Nest and follow it.
     *  Does nothing while this client is busy with or hosting a Nest. */
    private void followLost() {
        if (following == null) return; // nothing to follow
        var mc = Minecraft.getInstance();
        if (c.nest.busy() || c.nest.hosting()) return;
        if (mc.level != null) {
            // Only a world entered through our proxy is left; a local world or any other server is
            // kept.
            if (mc.hasSingleplayerServer() || !viaQuadafen()) return;
            c.hosting.worldGone();
            mc.level.disconnect();
            mc.disconnect();
        } else if (phase != Phase.IDLE && phase != Phase.FAILED) return;
        followNest(null);
    }

    /** Stop holding a disconnect while waiting for the Nest to come back. */
    private void stopChecking() { checkingUntil = 0; heldDisconnect = null; }

    private static Field connectionField;

    /** Make a connection to the local proxy read now, in case its read is
     *  stuck. Best-effort: any failure is ignored. */
    void kickStuckRead(Screen screen) {
        if (!(screen instanceof ConnectScreen)) return;
        if (localAddress == null) return;
        try {
            if (connectionField == null) {
                // The field is found by its type and kept in a static field after the first
                // lookup.
                for (var f : ConnectScreen.class.getDeclaredFields())
                    if (f.getType() == Connection.class) { f.setAccessible(true); connectionField = f; }
                if (connectionField == null) return;
            }
            var value = connectionField.get(screen);
            if (!(value instanceof Connection conn)) return;
            var ch = conn.channel();
            if (ch == null || !ch.isOpen()) return;
            var remote = String.valueOf(ch.remoteAddress());
            if (!remote.endsWith(":" + localAddress.substring(localAddress.indexOf(':') + 1))) return;
            // on the channel's own event loop
            ch.eventLoop().execute(() -> {
                // Checked again here because the channel may have closed before the task runs.
                if (ch.isOpen() && ch.config().isAutoRead()) ch.read();
            });
        } catch (ReflectiveOperationException | RuntimeException ignored) {}
    }

    void tick() {
        long now = System.currentTimeMillis();
        // The grace passed and the Nest did not come back: show the held disconnect after all.
        if (checkingUntil > 0 && now > checkingUntil) {
            var held = heldDisconnect;
            stopChecking();
            // The held screen is shown only if we are still waiting and our own ConnectingScreen
            // is still up.
            if (phase == Phase.WAITING_NEST) {
                cancel();
                var mc = Minecraft.getInstance();
                if (held != null && mc.screen instanceof ConnectingScreen) mc.setScreen(held);
            }
            return;
        }
        // Waiting on a Nest: every 8 seconds, if someone else is hosting it, ask again.
        if (phase == Phase.WAITING_NEST && nest != null) {
            // At least 8000 ms must pass both since the wait began and since the last ask.
            if (now - waitingSince < 8000 || now - pokedAt < 8000) return;
            var v = c.nestById(nest);
            var h = v == null ? null : Wire.obj(v, "host");
            // Only asks again when another player hosts it; a Nest hosted by this client is not
            // asked for.
            if (v != null && "hosting".equals(Wire.str(v, "state", ""))
                    && h != null && !c.myUuid().equals(Wire.str(h, "uuid", ""))) {
                pokedAt = now; sendJoin();
            }
            return;
        }
    }

    /** Follow a Nest, the given one or the one remembered from onMoving,
     *  and wait for it. */
    public void followNest(JsonObject view) {
        var v = view != null ? view : following;
        // Cleared even when no view is given, so a remembered target is followed at most once.
        following = null;
        if (v == null) return;
        reset();
        world = v; nest = Wire.str(v, "id", "");
        phase = Phase.WAITING_NEST;
        waitingSince = System.currentTimeMillis();
        var mc = Minecraft.getInstance();
        // The parent is a fresh TitleScreen, so backing out lands on the title screen, not on the
        // world just left.
        mc.setScreen(new ConnectingScreen(new TitleScreen()));
        c.changed();
    }

    /** A disconnect is arriving. Returns a replacement screen to show instead,
     *  or null to let the disconnect show. */
    public Screen takeOverDisconnect(Screen disconnected) {
        var v = following;
        // Already waiting on a Nest: the disconnect is swallowed and the waiting screen stays.
        if (v == null && phase == Phase.WAITING_NEST) return new ConnectingScreen(new TitleScreen());
        var h = sessionNest;
        // Holding a disconnect needs all of these: no follow target, a last session entered for a
        // Nest, no join in progress, the current server being our proxy, and a reason that reads
        // like the host going away.
        if (v == null && h != null && phase == Phase.IDLE
                && viaQuadafen() && hostWentAway(disconnected)) {
            // Cleared so that one session gets at most one grace period.
            sessionNest = null;
            reset();
            var view = c.nestById(h);
            // A view with only the id stands in when the Nest list does not know it.
            if (view == null) { view = new JsonObject(); view.addProperty("id", h); }
            world = view; nest = h;
            phase = Phase.WAITING_NEST;
            waitingSince = System.currentTimeMillis();
            // A 15000 ms grace period. If it passes, tick shows the held disconnect.
            checkingUntil = waitingSince + 15000;
            heldDisconnect = disconnected;
            c.changed();
            return new ConnectingScreen(new TitleScreen());
        }
        if (v == null) return null;
        following = null;
        reset();
        world = v; nest = Wire.str(v, "id", "");
        phase = Phase.WAITING_NEST;
        waitingSince = System.currentTimeMillis();
        c.changed();
        return new ConnectingScreen(new TitleScreen());
    }

    /** Boot progress for the Nest we are waiting on -- the UI reads the fields. */
    void onNestProgress(JsonObject m) {
        // Progress for any other Nest is ignored.
        if (nest == null || !nest.equals(Wire.str(m, "nest", ""))) return;
        nestStage = Wire.str(m, "stage", "");
        nestPct = Wire.num(m, "pct", 0);
        var host = Wire.obj(m, "host");
        nestHost = host == null ? null : Wire.str(host, "name", "?");
        c.changed();
    }

    /** The Nest is being started by this client itself: nothing left to wait for here. */
    void handedToNest() {
        phase = Phase.IDLE; following = null; stopChecking();
        c.changed();
    }

    public boolean joinCode(String typed) {
        var normalized = Codes.normalize(typed);
        // An unusable code changes nothing.
        if (normalized == null) return false;
        reset(); followingNext = null; code = normalized;
        var mc = Minecraft.getInstance();
        mc.setScreen(new ConnectingScreen(mc.screen));
        sendJoin();
        return true;
    }

    /** The user accepted the difference in mods after all. */
    public void confirmMods() { if (phase == Phase.CHECK_MODS) sendJoin(); }

    private void reset() {
        // following, followingNext, sessionNest, localAddress and the held disconnect survive a
        // reset; callers clear them where needed.
        phase = Phase.IDLE; nest = null; nestStage = ""; nestPct = 0; nestHost = null; step = null; path = null; reason = null;
        world = null; code = null; session = null; request = false;
        missing = List.of(); differing = List.of();
    }

    private void sendJoin() {
        // Set before sending so that onRejected, which ignores IDLE, records a failed send.
        phase = Phase.ASKING;
        // A Nest is asked for by its id; anything else by code or world id.
        boolean sent = nest != null
                ? c.send("nest_play", m -> m.addProperty("nest", nest))
                : c.send("join", m -> {
                    if (code != null) m.addProperty("code", code);
                    else m.addProperty("world", Wire.str(world, "id", ""));
                });
        if (!sent) onRejected("offline");
        c.changed();
    }

    public void cancel() {
        if (session != null) c.sessions().cancel(session);
        // Copied so that the message names the Nest as it is now.
        String h = nest;
        // The server is told to stop only while a Nest request may be pending there.
        if (h != null && (phase == Phase.ASKING || phase == Phase.WAITING_NEST || phase == Phase.WAITING_HOST))
            c.send("nest_play", m -> { m.addProperty("nest", h); m.addProperty("cancel", true); });
        phase = Phase.IDLE;
        c.changed();
    }

    private void compareMods(List<String> hostMods) {
        // id -> version, so a difference can name the version the host has.
        Map<String, String> mine = new HashMap<>();
        for (var s : Hosting.modList()) {
            int at = s.indexOf('@');
            mine.put(at < 0 ? s : s.substring(0, at), at < 0 ? "" : s.substring(at + 1));
        }
        var miss = new ArrayList<String>();
        var diff = new ArrayList<String>();
        for (var s : hostMods) {
            int at = s.indexOf('@');
            String id = at < 0 ? s : s.substring(0, at);
            String ver = at < 0 ? "" : s.substring(at + 1);
            // A missing mod is listed by id alone, with no version.
            if (!mine.containsKey(id)) { miss.add(id); continue; }
            // minecraft and forge are not compared by version.
            // An empty version means unknown: never flag it.
            if (!ver.isEmpty() && !ver.equals(mine.get(id)) && !id.equals("minecraft") && !id.equals("forge"))
                diff.add(id + " " + ver);
        }
        missing = miss; differing = diff;
    }

    void onWaiting(JsonObject m) {
        // Late notices after a cancel, failure or connection are ignored.
        if (phase != Phase.ASKING && phase != Phase.WAITING_NEST) return;
        if (Wire.bool(m, "starting", false)) {
            // The Nest we asked for is starting.
            var h = Wire.obj(m, "nest");
            // When the notice's Nest has no id, the current id is kept.
            if (h != null) { world = h; nest = Wire.str(h, "id", nest); }
            // The waiting clock starts on the first notice only.
            if (phase != Phase.WAITING_NEST) waitingSince = System.currentTimeMillis();
            phase = Phase.WAITING_NEST;
            c.changed();
            return;
        }
        var w = Wire.obj(m, "world");
        if (w != null) {
            world = w;
            // Only a code join learns the world here, so only then are the mods compared again.
            if (code != null) compareMods(Wire.strs(w, "mods"));
        }
        // Recomputed on every notice; it is false unless the notice says "request".
        request = "request".equals(Wire.str(m, "via", ""));
        phase = Phase.WAITING_HOST;
        c.changed();
    }

    void onRejected(String why) {
        // Ignored once idle, for example after cancel().
        if (phase == Phase.IDLE) return;
        reason = why;
        phase = Phase.FAILED;
        c.changed();
    }

    void onStep(String id, Connector.Step s) {
        // The step is still recorded while CONNECTING or ENTERING.
        if (phase == Phase.IDLE) return;
        session = id; step = s;
        if (phase == Phase.WAITING_HOST || phase == Phase.ASKING || phase == Phase.WAITING_NEST) {
            phase = Phase.CONNECTING;
        }
        c.changed();
    }

    void onFailed(String why) { onRejected(why); }

    void onReady(String id, int port, Tunnel.Path p, JsonObject w) {
        if (phase == Phase.IDLE) return;
        path = p;
        if (w != null) world = w;
        phase = Phase.ENTERING;
        c.changed();
        // enter() drives the Minecraft instance, so it runs on the game thread.
        Minecraft.getInstance().execute(() -> enter(port));
    }

    private static Field reasonField; // found once; the field is private

    /** Whether a disconnect screen reads like the host going away: a shutdown,
     *  a move, any disconnect.* key, or a reason that is not a translation. */
    private static boolean hostWentAway(Screen s) {
        if (!(s instanceof DisconnectedScreen)) return false;
        try {
            if (reasonField == null) {
                // Found once: the first non-static field of type DisconnectionDetails.
                for (var f : DisconnectedScreen.class.getDeclaredFields())
                    if (f.getType() == DisconnectionDetails.class
                            && !Modifier.isStatic(f.getModifiers())) {
                        f.setAccessible(true);
                        reasonField = f;
                        break;
                    }
                if (reasonField == null) return false;
            }
            var r = reasonField.get(s);
            if (!(r instanceof DisconnectionDetails d)) return false;
            var c = d.reason();
            // A reason with no translation key counts as the host going away.
            if (!(c.getContents() instanceof TranslatableContents t)) return true;
            var key = t.getKey();
            return key.equals("multiplayer.disconnect.server_shutdown")
                    || key.equals("quadafen.kick.moving")
                    || key.startsWith("disconnect.");
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return false;
        }
    }

    private void enter(int port) {
        var mc = Minecraft.getInstance();
        // Leave the current world first; a local one is saved on the way out.
        var started = mc.level != null;
        // Checked before disconnecting, since the level is gone afterwards.
        var fromLocal = started && mc.isLocalServer();
        if (started) {
            c.hosting.worldGone();
            mc.level.disconnect();
            if (fromLocal) mc.disconnect(new GenericMessageScreen(
                Component.translatable("menu.savingLevel")));
            else mc.disconnect();
        }
        String name = world == null ? "Quadafen" : Wire.str(world, "name", "Quadafen");
        String h = world == null ? null : Wire.str(world, "nest", null);
        // Prefers the "nest" field of the world, then the Nest asked for; stays null for a plain
        // world.
        sessionNest = h != null ? h : nest;
        // The loopback address of the proxy; viaQuadafen() matches the current server against it.
        localAddress = "127.0.0.1:" + port;
        var data = new ServerData(name, localAddress, ServerData.Type.OTHER);
        ConnectScreen.startConnecting(new TitleScreen(), mc, new ServerAddress("127.0.0.1", port), data, false, null);
        // IDLE once handed to the game, so a later disconnect can be taken over by
        // takeOverDisconnect.
        phase = Phase.IDLE;
    }
}
