package dev.quadafen.client;

import com.google.gson.JsonObject;

import dev.quadafen.Quadafen;
import dev.quadafen.NgConfig;
import dev.quadafen.client.ui.NestProgressScreen;
import dev.quadafen.common.Visibility;
import dev.quadafen.common.Wire;
import dev.quadafen.common.client.ControlClient;
import dev.quadafen.common.perm.OpsPlan;
import dev.quadafen.common.vault.WorldSync;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.stream.Stream;

import net.minecraft.SharedConstants;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.GenericMessageScreen;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Everything about the Nest on the client side: opening one (offer, upload, copy, publish),
 * leaving one (save, upload, release) and joining one (download, copy, open), plus the
 * handling of the leases that the server grants to this client.
 *
 * <p>Long work runs off the client thread.
 */
public final class NestClient {
    /** Step of the object's work that runs off the client thread. */
    @FunctionalInterface
    private interface IORunnable {
        void run() throws Exception;
    }

    public enum Phase { IDLE, CREATING, DOWNLOADING, OPENING, HOSTING, CLOSING, UPLOADING, DONE, FAILED }

    private final NgClient client;

    private volatile Phase phase = Phase.IDLE;
    private volatile String id;
    private volatile String token;
    private volatile String name;
    private volatile JsonObject view;

    private volatile int base;

    /** Cooperators on the current Nest, as the server granted them. */
    private volatile Set<String> staff = Set.of();
    /** UUID -> LAN operator level, as the server granted it. */
    private volatile Map<String, Integer> opLevels = Map.of();

    private volatile String stage = "";
    private volatile long done;
    private volatile long total;
    private volatile String error;
    /** Notice for the end screen (NestProgressScreen resolves it in the active language). */
    private volatile String doneKey;

    /** While a create is pending: the world that is copied and uploaded. */
    private volatile Path createSource;
    private volatile boolean fromWorld;
    private volatile String nextHost;
    private volatile boolean stay;
    private volatile boolean closingSent;
    private volatile Path worldFolder;

    /** Ticks until the room closes; -1 when nothing is counting down. */
    private int leaveIn = -1;
    private long autosaveAt;
    private long openingSince;
    private long progressSentAt;
    private volatile boolean autosaving;

    /** When the last upload of the nest that is open in here went through. */
    private volatile long lastSavedAt;
    /** The game is going down with an error while hosting: the exit save is tried. */
    private volatile boolean crashed;
    /** The level that was already examined for a leftover marker. */
    private String strayChecked;

    NestClient(NgClient client) {
        this.client = client;

        // The exit save runs when the JVM stops; the crash handler only notes that the
        // game went down with an exception while a Nest was open.
        Runtime.getRuntime().addShutdownHook(new Thread(this::onExit, "quadafen-exit-save"));

        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            // This handler runs on whichever thread threw. It only sets a flag; the upload itself
            // is left to the shutdown hook.
            if (hosting() || phase == Phase.CLOSING) {
                // The changes since the last save must not be lost.
                crashed = true;
                Quadafen.LOG.error("Quadafen: uncaught exception in {} while hosting; the exit save will be tried", t.getName(), e);
            }
            // The previous handler is still called, so the platform's own crash handling goes on
            // as before.
            if (previous != null) previous.uncaughtException(t, e);
        });
    }

    // ─────────────────────────────────────────────────────────── icons

    /** Icon slot for the next nest you open; sent once the nest exists, -1 for none. */
    private volatile int pendingIcon = -1;

    /** Whether the server supports nest icons at all ({@code iconset}). */
    public boolean iconsSupported() {
        return client.supports("iconset");
    }

    /** Asks the server to set icon {@code idx} on nest {@code hid}: {@code nest_icon_set}. */
    public void setIcon(String hid, int idx) {
        client.send("nest_icon_set", m -> {
            m.addProperty("nest", hid);
            m.addProperty("idx", idx);
        });
    }

    /** Remembers which icon the next nest you open should get. */
    public void iconForNext(int idx) {
        pendingIcon = idx;
    }

    /** Sends the chosen icon, once the nest exists under an id. */
    private void sendPendingIcon(String hid) {
        int idx = pendingIcon;
        // The slot is cleared before the checks. A chosen icon is used by one nest at most and is
        // dropped when the server has no icon support.
        pendingIcon = -1;
        if (idx < 0) return;
        if (!iconsSupported()) {
            return;
        }
        setIcon(hid, idx);
    }

    /** When the last upload of the nest that is open in here went through. */
    public long lastSavedAt() { return lastSavedAt; }

    /** Whether a save of the open nest is going out right now. */
    public boolean savePending() {
        return autosaving || phase == Phase.CLOSING || phase == Phase.UPLOADING;
    }

    public Phase phase() { return phase; }

    /** You are hosting a Nest right now. */
    public boolean hosting() { return phase == Phase.HOSTING; }

    public boolean busy() {
        return phase == Phase.CREATING || phase == Phase.DOWNLOADING
                || phase == Phase.OPENING || phase == Phase.CLOSING || phase == Phase.UPLOADING;
    }

    public String id() { return id; }
    public String name() { return name; }
    public JsonObject view() { return view; }

    public String stage() { return stage; }
    public long done() { return done; }
    public long total() { return total; }
    public String error() { return error; }
    /** Translation key that the end screen shows for the finished action. */
    public String doneKey() { return doneKey; }

    /** Whether an autosave is in the air at the moment. */
    public boolean autosaving() { return autosaving; }

    /** Whether this player is a cooperator on the current nest. */
    public boolean staffMember(UUID u) {
        return staff.contains(u.toString());
    }

    /** UUID -> LAN operator level. */
    public Map<String, Integer> opLevels() { return opLevels; }

    /** UUID of the current nest's owner (nothing while no nest is known). */
    public String ownerUuid() {
        JsonObject v = view;
        JsonObject o = v == null ? null : Wire.obj(v, "owner");
        return o == null ? null : Wire.str(o, "uuid", null);
    }

    /**
     * nest_staff event: cooperators and operator levels on the current nest changed. Keeps the
     * list fresh so new cooperators already get their rights on entry.
     */
    void onStaff(JsonObject m) {
        Phase p = phase;
        boolean mine = p == Phase.CREATING || p == Phase.DOWNLOADING
                || p == Phase.OPENING || p == Phase.HOSTING;
        // Staff events are ignored for any other Nest, and while idle, closing, uploading or
        // finished.
        if (!mine || !Wire.str(m, "nest", "").equals(id)) return;
        applyStaffMessage(m, view);
        // Keep the view's cheat flag in step with the server.
        if (view != null && m.has("cheats")) view.addProperty("cheats", Wire.bool(m, "cheats", false));
        // Before hosting, publish() runs the recompute itself.
        if (p == Phase.HOSTING) NestPerms.recompute();
        client.changed();
    }

    private void applyStaffMessage(JsonObject m, JsonObject h) {
        staff = new HashSet<>(Wire.strs(m, "staff"));
        // The owner comes from the view that is passed in. onStaff passes the current view, while
        // take() passes the newly granted one.
        String owner = h == null || Wire.obj(h, "owner") == null
                ? null : Wire.str(Wire.obj(h, "owner"), "uuid", null);
        opLevels = OpsPlan.parse(Wire.obj(m, "ops"), staff, owner);
    }

    /** The end screen (done/failed) is closed: back to idle. */
    public void acknowledge() {
        if (phase == Phase.DONE || phase == Phase.FAILED) {
            phase = Phase.IDLE;
            client.changed();
        }
    }

    // ───────────────────────────────────────────────────────────────── helpers

    private WorldSync.Target target() {
        ControlClient.Target t = ControlClient.Target.parse(NgConfig.serverAddress(), NgConfig.fingerprint());
        return new WorldSync.Target(t.host(), t.port(), t.fingerprint());
    }

    private static Path saves() {
        return Minecraft.getInstance().getLevelSource().getBaseDir();
    }

    private WorldSync.Progress progress() {
        return (stage, done, total) -> {
            this.stage = stage;
            this.done = done;
            this.total = total;
        };
    }

    // ─────────────────────────────────────────────────── create (offer + upload)

    /** Opens a Nest from the world selected in the world list. */
    public boolean create(String levelId, String name, Visibility visibility,
                          GameType mode, boolean cheats) {
        return create(levelId, name, visibility, null, mode, cheats);
    }

    /** Same, optionally for a Group. */
    public boolean create(String levelId, String name, Visibility visibility,
                          String group, GameType mode, boolean cheats) {
        if (busy() || hosting() || !client.online()) return false;
        this.createSource = saves().resolve(levelId);
        this.fromWorld = false;
        this.nextHost = null;
        start(Phase.CREATING, name);
        client.send("nest_create", m -> {
            m.addProperty("name", name);
            m.addProperty("visibility", visibility.id());
            // Group nests name their group.
            if (visibility == Visibility.GROUP && group != null)
                m.addProperty("group", group);
            m.addProperty("max", NgConfig.MAX_PLAYERS.get());
            m.addProperty("mode", mode.getName());
            m.addProperty("cheats", cheats);
            m.addProperty("game", SharedConstants.getCurrentVersion().getName());
            m.addProperty("dv", DataVersion.current());
            m.add("mods", Wire.array(Hosting.modList()));
        });
        Minecraft.getInstance().setScreen(new NestProgressScreen(Minecraft.getInstance().screen));
        return true;
    }

    // ─────────────────────────────────────────────── single player hand-off

    /**
     * "Upload & publish" from the pause menu: offers the open single-player world as a new
     * Nest. The world is closed once the lease arrives and uploaded after it is gone.
     * With {@code stayToo} the player follows onto the Nest afterwards.
     */
    public void handOff(String next, boolean stayToo) {
        Minecraft mc = Minecraft.getInstance();

        // Already hosting a Nest: hand that one on instead.
        if (hosting()) {
            leave(next, stayToo);
            return;
        }

        IntegratedServer server = mc.getSingleplayerServer();
        if (server == null || busy() || !client.online()) return;

        Hosting h = client.hosting;
        this.createSource = server.getWorldPath(LevelResource.ROOT).toAbsolutePath().normalize();
        this.fromWorld = true;
        this.nextHost = next;
        this.stay = stayToo;
        String worldName = server.getWorldData().getLevelName();
        start(Phase.CREATING, worldName);

        client.send("nest_create", m -> {
            m.addProperty("name", worldName);
            m.addProperty("visibility", h.visibility().id());
            if (h.visibility() == Visibility.GROUP && h.group() != null)
                m.addProperty("group", h.group());
            m.addProperty("max", h.max());
            // Mode and cheats of the running world, not of the config.
            m.addProperty("mode", h.gameType().getName());
            m.addProperty("cheats", h.cheats());
            m.addProperty("game", SharedConstants.getCurrentVersion().getName());
            m.addProperty("dv", DataVersion.current());
            m.add("mods", Wire.array(Hosting.modList()));
            m.addProperty("fromWorld", true);
            if (next != null) m.addProperty("handoff", next);
            m.addProperty("stay", stayToo);
        });
        // No screen swap: the player stays in the world until the lease arrives.
    }

    private void start(Phase p, String name) {
        // A new Nest invalidates the old id/token: otherwise a leftover lease event
        // for the previous one would attach itself to this one.
        if (p == Phase.CREATING) forgetLastServer();
        this.phase = p;
        this.name = name;
        this.stage = "wait";
        this.total = 0;
        this.done = 0;
        this.error = null;
        this.doneKey = null;
        this.closingSent = false;
        client.changed();
    }

    /** Forgets the leftovers of the last Nest. */
    private void forgetLastServer() {
        id = null;
        token = null;
        view = null;
    }

    /**
     * Decides whether a create lease for Nest {@code leaseId} answers our pending create
     * or is an echo of an older one.
     *
     * @param currentId the current Nest's id, or {@code null} as long as no id has arrived yet
     */
    static boolean answersCreation(Phase phase, String currentId, String leaseId) {
        // While no id has been adopted, any create lease is taken. Once take() has stored an id,
        // only a lease for that same id counts, and every other one is released.
        return phase == Phase.CREATING && (currentId == null || currentId.equals(leaseId));
    }

    /** The server refused the create: show the reason instead of waiting silently. */
    void onRefused(JsonObject m) {
        // A refusal that arrives after a lease id was adopted is ignored.
        if (phase != Phase.CREATING || id != null) return;
        error = Wire.str(m, "reason", "other");
        phase = Phase.FAILED;
        // A hand-off from a running world swapped no screen: it shows the reason now, over the game menu.
        if (fromWorld) Minecraft.getInstance().setScreen(new NestProgressScreen(new PauseScreen(true)));
        fromWorld = false;
        client.changed();
    }

    // ─────────────────────────────────────────────────────────────── leases

    /** Lease and staff messages from the network thread, handled on the client tick in arrival order. */
    private final Queue<JsonObject> leases = new ConcurrentLinkedQueue<>();
    /** The thread that is doing the nest's work right now (upload, download). */
    private volatile Thread current;

    void queueLease(JsonObject m) {
        leases.add(m);
    }

    /** Processes the queued events once per tick, in arrival order. */
    void drainLeases() {
        JsonObject m;
        while ((m = leases.poll()) != null) {
            if ("nest_staff".equals(Wire.type(m))) onStaff(m);
            else onLease(m);
        }
    }

    /** Reacts to a lease that the server granted to this client. */
    void onLease(JsonObject m) {
        String role = Wire.str(m, "role", "");
        JsonObject h = Wire.obj(m, "nest");
        String hid = Wire.str(h, "id", "");

        switch (role) {
            case "create" -> {
                // Not the answer to our pending create: give the lease back.
                if (!answersCreation(phase, id, hid)) {
                    release(hid);
                    return;
                }
                take(m, h);
                // A new Nest starts from base version 0.
                this.base = 0;
                // The chosen icon can go out now that the id is known.
                sendPendingIcon(hid);
                if (fromWorld) {
                    // Close the running world first; the tick uploads it once it is gone.
                    leaveIn = 20;
                } else {
                    worker("quadafen-create", this::uploadNew);
                }
            }
            case "host" -> {
                // Already hosting this Nest: take the fresh token and announce the room again.
                if (hosting() && hid.equals(id)) {
                    // The old token is kept when the message carries none.
                    token = Wire.str(m, "token", token);
                    client.hosting.resendOpen();
                    return;
                }
                if (busy() || hosting()) {
                    // Cannot take it now: give the lease back.
                    release(hid);
                    return;
                }
                take(m, h);
                this.base = Wire.num(m, "version", 0);
                this.fromWorld = false;
                this.nextHost = null; this.stay = false;
                this.worldFolder = null;
                start(Phase.DOWNLOADING, Wire.str(h, "name", "?"));
                // From here on the join belongs to the Nest.
                client.joining.handedToNest();
                Minecraft.getInstance().setScreen(new NestProgressScreen(new TitleScreen()));
                worker("quadafen-download", this::download);
            }
            case "resume", "rescue" -> {
                // Upload the local leftover copy against the base the server names.
                String t = Wire.str(m, "token", "");
                int b = Wire.num(m, "version", 0);
                String n = Wire.str(h, "name", "?");
                // A resume or rescue job leaves phase, id and token untouched, so it can run next
                // to the current Nest. A failed one gives back its own lease; the copy stays dirty.
                worker("quadafen-resume", () -> {
                    try {
                        resume(hid, n, t, b);
                    } catch (Exception e) {
                        Minecraft.getInstance().execute(() -> release(hid));
                        throw e;
                    }
                });
            }
            default -> {}
        }
    }

    /** Adopts the granted Nest as the current one. */
    private void take(JsonObject m, JsonObject h) {
        id = Wire.str(h, "id", "");
        token = Wire.str(m, "token", "");
        view = h;
        name = Wire.str(h, "name", name);
        applyStaffMessage(m, h);
    }

    /** A Nest's local copy is out of date: nothing may be overwritten based on it. */
    void onStale(JsonObject m) {
        String hid = Wire.str(m, "nest", "");
        // We are hosting the very Nest that went stale: let it go at once.
        if (hid.equals(id) && hosting()) {
            // The lost Nest is dropped without an upload and without a release.
            phase = Phase.IDLE;
            client.hosting.nestId = null;
            // Announce the room again without the lost Nest.
            client.hosting.resendOpen();
            Minecraft.getInstance().gui.getChat().addMessage(
                    Component.translatable("quadafen.chat.nest_lost", name));
            client.changed();
            return;
        }
        // Keep the local data set aside: overwriting it with a download would be a loss
        // with no way back.
        Path folder = saves().resolve(LevelFiles.levelId(hid));
        String stamp = LocalDateTime.now()
                .format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmm"));
        // The stamp has minute resolution. A second stale event in the same minute skips the move
        // but still neutralizes the existing backup.
        Path backup = saves().resolve(LevelFiles.levelId(hid) + "-unsaved-" + stamp);
        try {
            if (Files.isDirectory(folder) && !Files.exists(backup)) {
                Files.move(folder, backup);
            }
            // The copy is no Nest any more: drop its marker and give it its own title.
            if (LevelFiles.marker(backup) != null) Files.deleteIfExists(backup.resolve("quadafen-nest.json"));
            LevelFiles.neutralize(backup, Wire.str(m, "name", "?") + " (" + stamp + ")");
        } catch (IOException e) {
            Quadafen.LOG.warn("Quadafen: could not keep the unsaved copy", e);
        }
        Notifications.notice("quadafen.notice.nest_stale", List.of(Wire.str(m, "name", "?")));
    }

    private void worker(String threadName, IORunnable job) {
        // A resume job runs beside the current Nest: its failure and its thread are not the Nest's.
        boolean beside = threadName.equals("quadafen-resume");
        Thread t = new Thread(() -> {
            try {
                job.run();
            } catch (Exception e) {
                Quadafen.LOG.warn("Quadafen: {} failed", threadName, e);
                // The failure is handled on the client thread, like the other state changes.
                if (!beside) Minecraft.getInstance().execute(() -> fail(e));
            }
        }, threadName);
        // Not a daemon: the JVM must not cut an upload short; the exit hook waits for it.
        t.setDaemon(false);
        // Only the latest worker of the current Nest is tracked. The exit hook and keepUnsentCopy
        // look at that one thread alone.
        if (!beside) current = t;
        t.start();
    }

    /**
     * JVM shutdown: waits for a running upload or create, or else saves a Nest that is
     * still open (or closing) to the server.
     */
    private void onExit() {
        try {
            Thread running = current;
            Phase p = phase;
            if (running != null && running.isAlive()
                    && (p == Phase.UPLOADING || p == Phase.CREATING)) {
                Quadafen.LOG.info("Quadafen: waiting for the upload of \"{}\" before exiting", name);
                // Not infinitely: a dead network must never make the game unable to close.
                running.join(180_000);
                return;
            }

            // The game closes without a leave: upload the world one last time.
            Path folder = worldFolder;
            String hid = id;
            String tok = token;
            // Only an open or closing Nest is saved here. IDLE, DONE, FAILED and the download
            // phases leave the local copy as it is.
            if (p != Phase.HOSTING && p != Phase.CLOSING) return;
            if (folder == null || hid == null || tok == null) return;
            IntegratedServer server = Minecraft.getInstance().getSingleplayerServer();
            if (server != null && !server.isStopped()) {
                // The world is still running: stop it (which saves it) before the upload.
                Quadafen.LOG.warn("Quadafen: the game exits while \"{}\" is still open{}; stopping the world to save it",
                        name, crashed ? " (after a crash)" : "");
                // halt runs on its own daemon thread, and the hook waits at most 40 s for it. If
                // the world has not stopped by then, nothing is uploaded and the dirty marker is
                // left for the next start.
                Thread stopper = new Thread(() -> server.halt(true), "quadafen-exit-halt");
                stopper.setDaemon(true);
                stopper.start();
                stopper.join(40_000);
                if (!server.isStopped()) return;
            }

            Quadafen.LOG.info("Quadafen: the game is closing; saving \"{}\" to the server first", name);
            // Tell the server that the room is closing because the game exits.
            if (!closingSent) client.send("nest_closing", m -> {
                m.addProperty("nest", hid);
                m.addProperty("exit", true);
            });
            LevelFiles.neutralize(folder, null);
            // This is a single attempt with no progress reporting. A failure falls through to the
            // catch and keeps the dirty marker.
            WorldSync.Saved s = WorldSync.uploadSaved(target(), tok, folder, base, "close", null, DataVersion.current());
            int v = s.rescued() ? s.head() : s.version();
            LevelFiles.writeMarker(folder, hid, name, v, false);
            // Saved: release the lease.
            release(hid);
            // This short pause before the hook returns gives the release message time to go out.
            Thread.sleep(300);
            Quadafen.LOG.info("Quadafen: saved \"{}\" as version {}{}", name, s.version(),
                    s.rescued() ? " (kept as a rescued version: someone saved a newer one first)" : "");
        } catch (Exception e) {
            // The local changes stay; the next start offers them again.
            Quadafen.LOG.warn("Quadafen: could not save to the server while exiting; it is sent at the next start", e);
        }
    }

    private void fail(Exception e) {
        // The error is the vault's reason when there is one, else the exception's message, else
        // its toString.
        error = e instanceof WorldSync.VaultException ve ? ve.reason
                : e.getMessage() == null ? e.toString() : e.getMessage();
        phase = Phase.FAILED;
        // A Nest that was already granted is given back.
        if (id != null) release(id);
        // A token from the failed attempt must not authorize anything later.
        token = null;
        client.changed();
    }

    // ─────────────────────────────────────────────────────────── upload pieces

    private void uploadNew() throws Exception {
        Path folder = saves().resolve(LevelFiles.levelId(id));
        stage = "copy";
        WorldSync.mirror(createSource, folder);
        LevelFiles.neutralize(folder, name);
        // The marker is written as version 0 with the flag set before the upload starts. If the
        // upload fails, onOnline finds this dirty copy and offers it again.
        LevelFiles.writeMarker(folder, id, name, 0, true);

        int v = headOf(uploadWithRetry(folder, "create", 0));
        base = v;
        // After the upload the marker carries the server's head and the flag is cleared.
        LevelFiles.writeMarker(folder, id, name, v, false);

        // Uploaded: release the lease.
        release(id);
        Minecraft.getInstance().execute(() -> {
            // These flags are read on the client thread, after the upload has finished.
            finish(fromWorld && nextHost != null
                    ? "quadafen.nest.done.handed" : "quadafen.nest.done.created");
            if (fromWorld && stay) {
                // Follow onto the Nest that was just created.
                client.joining.followNest(view);
            }
        });
    }

    /** After a rescue the server's head is the newest version; otherwise the uploaded one. */
    private static int headOf(WorldSync.Saved s) {
        return s.rescued() ? s.head() : s.version();
    }

    /** Uploads with three attempts (exponential backoff). */
    private WorldSync.Saved uploadWithRetry(Path folder, String kind, int from) throws Exception {
        Exception last = null;
        for (int attempt = 0; attempt < 3; attempt++) {
            try {
                // A create keeps its CREATING phase during the upload, so answersCreation and the
                // tick still see it. Every other upload shows as UPLOADING.
                phase = phase == Phase.CREATING ? Phase.CREATING : Phase.UPLOADING;
                WorldSync.Saved s = WorldSync.uploadSaved(target(), token, folder, from, kind, progress(), DataVersion.current());
                lastSavedAt = System.currentTimeMillis();
                return s;
            } catch (WorldSync.VaultException e) {
                // A refusal from the server is rethrown at once and does not use up the remaining
                // attempts.
                throw e; // the server refused: waiting does not help
            } catch (IOException e) {
                last = e;
                // Wait 2 s, 4 s, 8 s before going on.
                Thread.sleep(2000L << attempt);
            }
        }
        // This is reached only after three IOExceptions, so last is never null here.
        throw last;
    }

    private void download() throws Exception {
        Path folder = saves().resolve(LevelFiles.levelId(id));
        // Unsent changes would be overwritten by the download: keep them aside first.
        keepUnsentCopy(folder);
        int v = WorldSync.download(target(), token, folder, 0, progress());
        lastSavedAt = System.currentTimeMillis();
        LevelFiles.neutralize(folder, name);
        // A freshly downloaded world is marked dirty from the start. Only a finished closing
        // upload clears that.
        LevelFiles.writeMarker(folder, id, name, v, true);
        base = v;
        Minecraft.getInstance().execute(this::openWorld);
    }

    /**
     * Moves a local copy whose marker is dirty aside into an "-unsaved" copy before the
     * download replaces it, unless another nest job is still running.
     */
    private void keepUnsentCopy(Path folder) {
        JsonObject mk = LevelFiles.marker(folder);
        Thread running = current;
        if (mk == null || !Wire.bool(mk, "dirty", false) || !Files.isDirectory(folder)
                || !(running == null || !running.isAlive() || running == Thread.currentThread())) return;
        String stamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmm"));
        Path backup = saves().resolve(LevelFiles.levelId(id) + "-unsaved-" + stamp);
        try {
            // The stamp only has minute resolution, so a second move in the same minute is skipped
            // and the folder stays in place.
            if (Files.exists(backup)) return; // a copy from this minute exists already
            Files.move(folder, backup);
            Files.deleteIfExists(backup.resolve("quadafen-nest.json"));
            LevelFiles.neutralize(backup, name + " (" + stamp + ")");
            Minecraft.getInstance().execute(() -> Notifications
                    .notice("quadafen.notice.nest_stale", List.of(name)));
        } catch (IOException e) {
            Quadafen.LOG.warn("Quadafen: could not keep the unsent copy aside", e);
        }
    }

    private void resume(String hid, String hname, String t, int b) throws Exception {
        Path folder = saves().resolve(LevelFiles.levelId(hid));
        LevelFiles.neutralize(folder, null);
        WorldSync.Saved s = WorldSync.uploadSaved(target(), t, folder, b, "resume", null, DataVersion.current());
        int v = headOf(s);
        LevelFiles.writeMarker(folder, hid, hname, v, false);
        Minecraft.getInstance().execute(() -> {
            // Saved: release the lease.
            release(hid);
            Notifications.notice("quadafen.notice.nest_resumed", List.of(hname));
        });
    }

    private void release(String hid) {
        client.send("nest_release", m -> m.addProperty("nest", hid));
    }

    private void finish(String key) {
        this.doneKey = key;
        this.phase = Phase.DONE;
        // The Nest's token is spent: out of memory, it must not authorize anything later.
        token = null;
        client.changed();
    }

    // ─────────────────────────────────────────────────────── log into the Nest

    private void openWorld() {
        Minecraft mc = Minecraft.getInstance();
        phase = Phase.OPENING;
        stage = "open";
        openingSince = System.currentTimeMillis();
        // A still-running world has to come down first.
        if (mc.level != null) {
            boolean local = mc.isLocalServer();
            // The hosting room is told the world is going away before the disconnect.
            client.hosting.worldGone();
            mc.level.disconnect();
            // A local world gets the saving screen while it shuts down.
            if (local) mc.disconnect(new GenericMessageScreen(Component.translatable("menu.savingLevel")));
            else mc.disconnect();
        }
        // Our own world is no leftover for checkStray.
        strayChecked = LevelFiles.levelId(id);
        // If opening is cancelled, fail instead of hanging.
        mc.createWorldOpenFlows().openWorld(LevelFiles.levelId(id), () -> {
            fail(new IOException("open_timeout"));
            mc.setScreen(new TitleScreen());
        });
    }

    /** The Nest's world is running: open it for joins. */
    private void publish(IntegratedServer server) {
        Minecraft mc = Minecraft.getInstance();
        JsonObject v = view;
        GameType mode = GameType.byName(
                Wire.str(v, "mode", "survival"), GameType.SURVIVAL);
        Visibility vis = Visibility.of(Wire.str(v, "visibility", "friends"), Visibility.FRIENDS);

        // The room belongs to this Nest.
        client.hosting.nestId = id;
        if (!client.hosting.open(vis, Wire.str(v, "group", null), mode,
                Wire.bool(v, "cheats", false), Wire.num(v, "max", 8), true)) {
            // Publishing failed: fail() releases the lease, and the room is no longer this Nest's.
            client.hosting.nestId = null;
            fail(new IOException("publish"));
            return;
        }
        phase = Phase.HOSTING;
        // The folder is remembered for the exit save and the closing upload.
        worldFolder = server.getWorldPath(LevelResource.ROOT).toAbsolutePath().normalize();

        int minutes = Wire.num(v, "autosave", 3);
        // Example: 3 minutes is now + 3 × 60 000 = 180 000 ms. Zero or a negative number turns
        // autosave off.
        autosaveAt = minutes > 0 ? System.currentTimeMillis() + minutes * 60_000L : Long.MAX_VALUE;

        // Apply the LAN operator levels onto the running Nest.
        NestPerms.recompute();
        if (mc.screen instanceof NestProgressScreen) mc.setScreen(null);
        mc.gui.getChat().addMessage(Component.translatable("quadafen.chat.nest_hosting", name));
        client.changed();
    }

    // ───────────────────────────────────────────────────────────── close / leave

    /**
     * Ends the running Nest: tells the server it is closing (optionally naming the next
     * host), and after a short countdown kicks the guests and closes the world. The tick
     * uploads it once the world is gone.
     */
    public void leave(String next, boolean stayToo) {
        if (!hosting()) return;
        this.nextHost = next;
        this.stay = stayToo;

        client.send("nest_closing", m -> {
            m.addProperty("nest", id);
            if (next != null) m.addProperty("next", next);
            m.addProperty("stay", stayToo);
        });
        // closingSent stops onGameStopping, onLoggingOut and onExit from sending a second
        // nest_closing.
        closingSent = true;
        // Close the room after a short moment.
        leaveIn = 20;
    }

    /** The game is going to close while the Nest is running: tell the server it is an exit. */
    void onGameStopping() {
        if (!hosting() || closingSent) return;
        String hid = id;
        client.send("nest_closing", m -> {
            m.addProperty("nest", hid);
            m.addProperty("exit", true);
        });
        closingSent = true;
    }

    /**
     * The game logs out of the hosted world. Counts as an exit when the game is no longer
     * running or guests are still in the room.
     */
    void onLoggingOut() {
        boolean guests = false;
        // When the guest list cannot be read, the room is treated as having no guests.
        try { guests = !client.hosting.guests().isEmpty(); } catch (RuntimeException ignored) {}
        onLoggingOut(!Minecraft.getInstance().isRunning() || guests);
    }

    /**
     * Marks the hosted Nest as closing; the upload waits for the tick, once the world has
     * finished saving and is gone.
     */
    void onLoggingOut(boolean exit) {
        Minecraft mc = Minecraft.getInstance();
        IntegratedServer server = mc.getSingleplayerServer();
        if (!hosting()) return;
        // The folder is refreshed only while the server still exists. Otherwise the value from
        // publish() stays.
        if (server != null) worldFolder = server.getWorldPath(LevelResource.ROOT).toAbsolutePath().normalize();
        String hid = id;
        if (!closingSent) client.send("nest_closing", m -> {
            m.addProperty("nest", hid);
            m.addProperty("exit", exit);
            // stay=false is sent only on a non-exit close, and only when no closing message went
            // out earlier.
            if (!exit) m.addProperty("stay", false);
        });
        closingSent = true;
        // From CLOSING the tick starts the upload once the server is gone and no autosave is
        // running.
        phase = Phase.CLOSING;
        stage = "save";
        client.changed();
    }

    /** The countdown is over: kick the guests and bring the world down. */
    private void leaveNow() {
        Minecraft mc = Minecraft.getInstance();
        IntegratedServer server = mc.getSingleplayerServer();
        if (server == null) return;

        String key = nextHost != null ? "quadafen.kick.moving" : "quadafen.kick.server_closed";
        // On the server thread: kicks every player except the owner.
        server.execute(() -> {
            // The loop runs over a copy of the player list, not the live one.
            for (ServerPlayer p : List.copyOf(server.getPlayerList().getPlayers())) {
                if (!server.isSingleplayerOwner(p.getGameProfile()))
                    p.connection.disconnect(Component.translatable(key));
            }
        });

        // The phase is set to CLOSING before the world goes down, so the tick waits for the
        // upload.
        if (phase == Phase.HOSTING) onLoggingOut();
        client.hosting.worldGone();
        if (mc.level != null) mc.level.disconnect();
        // Leave into the progress screen; it takes over once the world has closed.
        mc.disconnect(new GenericMessageScreen(Component.translatable("menu.savingLevel")));
        mc.setScreen(new NestProgressScreen(new TitleScreen()));
    }

    /** Saves the open Nest to the server while it keeps running. */
    private void autosave(IntegratedServer server) {
        // This guard lets one autosave run at a time. Every path below, failure included, clears
        // it again.
        if (autosaving) return;
        autosaving = true;

        Path folder = server.getWorldPath(LevelResource.ROOT).toAbsolutePath().normalize();
        Path staging = Minecraft.getInstance().gameDirectory.toPath()
                .resolve("quadafen").resolve("staging").resolve(LevelFiles.levelId(id));
        String hid = id;
        // The token, base and id are captured now. The upload thread runs later, possibly after
        // these fields have changed.
        String tok = token;
        int from = base;

        // The flush and the copy into the staging folder run on the SERVER thread; the
        // upload runs on its own thread from the copy.
        server.execute(() -> {
            try {
                // The flush and the copy both run on the server thread, so the copy is taken from
                // a fully written world.
                server.saveEverything(true, true, true);
                WorldSync.mirror(folder, staging);
            } catch (Exception e) {
                autosaving = false;
                Quadafen.LOG.warn("Quadafen: autosave copy failed", e);
                return;
            }
            Thread t = new Thread(() -> {
                try {
                    LevelFiles.neutralize(staging, null);
                    WorldSync.Saved s = WorldSync.uploadSaved(target(), tok, staging, from, "auto", null, DataVersion.current());
                    int v = headOf(s);
                    // Only a Nest that is still the current one gets its base/marker adjusted.
                    if (hid.equals(id)) {
                        base = v;
                        lastSavedAt = System.currentTimeMillis();
                        // The flag stays set because the world keeps running after an autosave.
                        // Only the closing upload writes the marker clean.
                        LevelFiles.writeMarker(folder, hid, name, v, true);
                    }
                    Quadafen.LOG.info("Quadafen: autosaved \"{}\" as version {}{}", name, s.version(),
                            s.rescued() ? " (rescued: someone else holds the newest)" : "");
                } catch (Exception e) {
                    Quadafen.LOG.warn("Quadafen: autosave upload failed", e);
                } finally {
                    autosaving = false;
                }
            }, "quadafen-autosave");
            // The autosave thread is a daemon and is never stored in current. The exit hook
            // therefore neither waits for it nor counts it as a running upload.
            t.setDaemon(true);
            t.start();
        });
    }

    // ───────────────────────────────────────────────────────────────── tick

    void tick() {
        // Lease events arrive on the network thread and are handled here in arrival order.
        drainLeases();
        Minecraft mc = Minecraft.getInstance();
        IntegratedServer server = mc.getSingleplayerServer();
        long now = System.currentTimeMillis();

        // The countdown is over: now the room closes.
        if (leaveIn > 0 && --leaveIn == 0) {
            leaveIn = -1;
            leaveNow();
        }

        switch (phase) {
            case CREATING -> {
                // The upload starts only after the lease token has arrived and the handed-off
                // world is fully closed, and only once, while stage is still "wait".
                if (fromWorld && token != null && server == null && stage.equals("wait")) {
                    // The handed-off world has closed: copy and upload it now.
                    stage = "copy";
                    worker("quadafen-create", this::uploadNew);
                }
            }
            case OPENING -> {
                if (server != null && mc.player != null) {
                    // Only the Nest's own world counts, not another one still running.
                    Path folder = server.getWorldPath(LevelResource.ROOT).toAbsolutePath().normalize();
                    // Only the folder named after this Nest's level id counts. Any other world
                    // still open keeps the Nest waiting.
                    if (folder.getFileName().toString().equals(LevelFiles.levelId(id))) {
                        publish(server);
                        break;
                    }
                }
                // Give up after three minutes instead of waiting forever.
                if (now - openingSince > 180_000L) fail(new IOException("open_timeout"));
            }
            case HOSTING -> {
                // The world went away without a leave: close the Nest as an exit.
                if (server == null) {
                    // The world ended without a leave, so the close goes out as an exit.
                    onLoggingOut(true);
                    break;
                }
                if (now >= autosaveAt) {
                    int minutes = Wire.num(view, "autosave", 3);
                    autosaveAt = minutes > 0 ? now + minutes * 60_000L : Long.MAX_VALUE;
                    autosave(server);
                }
            }
            case CLOSING -> {
                // The upload waits until a running autosave has cleared its flag, so two uploads
                // of the same folder never overlap.
                if (server == null && worldFolder != null && !autosaving) {
                    // The world has finished saving: upload is next.
                    phase = Phase.UPLOADING;
                    stage = "upload";
                    Path folder = worldFolder;
                    worker("quadafen-upload", () -> uploadClosed(folder));
                    // Show the progress screen, unless a level is loaded again.
                    if (!(mc.screen instanceof NestProgressScreen) && mc.level == null) mc.setScreen(new NestProgressScreen(new TitleScreen()));
                }
            }
            default -> {}
        }

        // Report progress to the server, at most once a second.
        if (busy() && id != null && now - progressSentAt > 1000) {
            progressSentAt = now;
            // Example: done 512 of total 2048 gives 25. With no known total the value is 0.
            int pct = total > 0 ? (int) (done * 100 / total) : 0;
            // CREATING, CLOSING and UPLOADING are all reported as "upload".
            String st = phase == Phase.DOWNLOADING ? "download"
                    : phase == Phase.OPENING ? "open" : "upload";
            client.send("nest_progress", m -> {
                m.addProperty("nest", id);
                m.addProperty("stage", st);
                m.addProperty("pct", pct);
            });
        }

        checkStray(mc, server);
    }

    /** Uploads the closed world and releases the lease. */
    private void uploadClosed(Path folder) throws Exception {
        LevelFiles.neutralize(folder, null);
        int v = headOf(uploadWithRetry(folder, "close", base));
        base = v;
        LevelFiles.writeMarker(folder, id, name, v, false);
        // Saved: release the lease.
        release(id);
        Minecraft.getInstance().execute(() -> {
            finish(nextHost != null ? "quadafen.nest.done.handed" : "quadafen.nest.done.saved");
            if (stay) {
                // Follow onto the Nest under its next host.
                client.joining.followNest(view);
            }
        });
    }

    /**
     * Looks after leftovers: a single-player world was opened that carries a Nest marker.
     * With the server in reach, the world is closed and the Nest is joined instead.
     */
    private void checkStray(Minecraft mc, IntegratedServer server) {
        if (server == null || mc.player == null) {
            // The check is reset when no world is running, so reopening the same world is examined
            // again.
            if (server == null) strayChecked = null;
            return;
        }
        Path folder = server.getWorldPath(LevelResource.ROOT).toAbsolutePath().normalize();
        String levelId = folder.getFileName().toString();
        if (levelId.equals(strayChecked)) return;
        strayChecked = levelId;
        // The world we are opening or hosting is no leftover.
        if (phase == Phase.OPENING || hosting()) return;
        JsonObject mk = LevelFiles.marker(folder);
        if (mk == null) return; // plain single-player world: untouched
        // Without a server there is nothing to decide: just tell the player.
        if (!client.online()) {
            mc.gui.getChat().addMessage(Component.translatable("quadafen.chat.nest_offline", Wire.str(mk, "name", "?")));
            return;
        }
        String hid = Wire.str(mk, "id", "");

        JsonObject v = null;
        // If the id matches more than one entry, the last one wins.
        for (JsonObject h : client.nests()) if (hid.equals(Wire.str(h, "id", ""))) v = h;
        // A Nest the list does not know about leaves the world running.
        if (v == null) return;

        // Leave the world and join the Nest the normal way.
        mc.level.disconnect();
        mc.disconnect(new GenericMessageScreen(Component.translatable("menu.savingLevel")));
        mc.setScreen(new TitleScreen());
        client.joining.playNest(v);
    }

    // ──────────────────────────────────────────────── leftovers on the server

    /**
     * While hosting, reports the Nest's base version to the server again so it can settle
     * the state of the open Nest.
     */
    void reclaim() {
        if (!hosting()) return;
        client.send("nest_resume", m -> {
            m.addProperty("nest", id);
            // The base sent here is the last version uploaded or downloaded for this Nest.
            m.addProperty("base", base);
            m.addProperty("hosting", true);
        });
    }

    /** Offers dirty local Nest copies to the server when the connection comes up. */
    void onOnline() {
        Path saves;
        try {
            saves = saves();
        } catch (RuntimeException e) {
            return;
        }
        if (!Files.isDirectory(saves)) return;
        try (Stream<Path> s = Files.list(saves)) {
            for (Path f : s.toList()) {
                // Only folders whose names start with "quadafen-" are looked at.
                if (!f.getFileName().toString().startsWith("quadafen-")) continue;
                JsonObject mk = LevelFiles.marker(f);
                if (mk == null || !Wire.bool(mk, "dirty", false)) continue;
                String hid = Wire.str(mk, "id", "");
                // Not for the Nest that is in use right now.
                if (hid.equals(id) && (hosting() || busy())) continue;
                client.send("nest_resume", m -> {
                    m.addProperty("nest", hid);
                    m.addProperty("base", Wire.num(mk, "version", 0));
                });
            }
        } catch (IOException ignored) {
        }
    }
}
