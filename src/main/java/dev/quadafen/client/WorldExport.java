package dev.quadafen.client;

import com.google.gson.JsonObject;

import dev.quadafen.Quadafen;
import dev.quadafen.NgConfig;
import dev.quadafen.client.ui.ServerDownloadScreen;
import dev.quadafen.common.Wire;
import dev.quadafen.common.client.ControlClient;
import dev.quadafen.common.vault.WorldSync;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.minecraft.client.Minecraft;

/**
 * Downloads a nest's server save to this client as a regular singleplayer world:
 * a folder under "saves", plus a zip of the same files in the exports folder.
 * The download goes into a staging tree, which is consumed by the final move.
 */
public final class WorldExport {

    /** Name of the folder exports land in. */
    public static final String EXPORTS = "quadafen-exports";

    /**
     * State machine for the panel. The action row and progress bar branch on this.
     * idle -> asking -> downloading -> packing -> done, or failed along the way.
     */
    public enum Phase { IDLE, ASKING, DOWNLOADING, PACKING, DONE, FAILED }

    private final NgClient client;

    /**
     * These fields are written by the worker, the timeout timer and the caller's thread, and read
     * by the UI.
     */
    private volatile Phase phase = Phase.IDLE;
    private volatile String nestId, name;
    private volatile String stage = "";
    private volatile long done, total;
    private volatile String error;
    /** The exact folder/zip names produced. Shown on the done panel. */
    private volatile String folder;
    private volatile Path world, zip;
    private volatile int version;
    private volatile long at;
    private volatile boolean live, cancelled;

    /** When the ask was sent, so a missing reply can time out. */
    private volatile long askedAt;
    private static final long ANSWER_MS = 15000;

    WorldExport(NgClient client) { this.client = client; }

    public Phase phase() { return phase; }
    public boolean running() {
        Phase p = phase;
        return p == Phase.ASKING || p == Phase.DOWNLOADING || p == Phase.PACKING;
    }
    public String nestId() { return nestId; }
    public String name() { return name; }
    public int version() { return version; }
    public long at() { return at; }
    public boolean live() { return live; }
    public String stage() { return stage; }
    public long done() { return done; }
    public long total() { return total; }
    public String error() { return error; }
    public String folder() { return folder; }
    public Path world() { return world; }
    public Path zip() { return zip; }

    /** The folder every export lands in, whether or not it exists yet. */
    public static Path exportsDir() {
        return Minecraft.getInstance().gameDirectory.toPath()
                .toAbsolutePath().normalize().resolve(EXPORTS);
    }

    /** Whether this host can serve a download at all. */
    public boolean supported() {
        return client.supports("download");
    }

    /**
     * Only a finished export, DONE or FAILED, goes back to IDLE.
     */
    public void acknowledge() {
        if (phase == Phase.DONE || phase == Phase.FAILED) {
            phase = Phase.IDLE;
            client.changed();
        }
    }

    /** Starts an export. Refused while one is alive or the nest is unknown. */
    public boolean start(JsonObject nest, int wanted) {
        if (running() || nest == null) return false;
        this.nestId = Wire.str(nest, "id", "");
        this.name = Wire.str(nest, "name", "?");
        this.version = wanted;
        this.at = 0;
        this.live = false;
        this.cancelled = false;
        this.error = null;
        this.folder = null;
        this.zip = null;
        this.world = null;
        this.stage = "ask";
        this.total = 0;
        this.done = 0;

        // Returning true here means the export started and already ended FAILED, so the panel
        // shows the reason. false is only for a refusal.
        if (!client.online()) { fail("offline"); return true; }
        if (!supported()) { fail("unsupported"); return true; }

        phase = Phase.ASKING;
        long stamp = System.currentTimeMillis();
        askedAt = stamp;
        String id = nestId;
        // The reply carries the token.
        client.send("nest_download", m -> { m.addProperty("nest", id); if (wanted > 0) m.addProperty("version", wanted); });

        // Fail if the reply never comes.
        CompletableFuture.delayedExecutor(ANSWER_MS, TimeUnit.MILLISECONDS).execute(() -> {
            // The stamp check keeps a timer from an earlier ask from failing a newer export that
            // reused ASKING; each start() writes a fresh askedAt. The lock keeps a reply that
            // arrives at this moment from also seeing ASKING.
            synchronized (WorldExport.this) {
                if (phase == Phase.ASKING && askedAt == stamp) fail("no_answer");
            }
        });
        client.changed();
        return true;
    }

    // The host's answer to the ask. Carries the token.
    synchronized void onReply(JsonObject m) {
        // Replies for another nest, or arriving after a timeout or cancel has left ASKING, are
        // dropped, so no worker thread is started for them.
        if (phase != Phase.ASKING || !Wire.str(m, "nest", "").equals(nestId)) return;
        String err = Wire.str(m, "error", null);
        if (err != null) { fail(err); return; }
        String token = Wire.str(m, "token", "");
        version = Wire.num(m, "version", version);
        name = Wire.str(m, "name", name);
        at = Wire.lnum(m, "at", 0);
        live = Wire.bool(m, "live", false);
        total = Wire.lnum(m, "size", 0);
        phase = Phase.DOWNLOADING;
        client.changed();
        // The transfer runs on its own thread.
        Thread t = new Thread(() -> run(token), "quadafen-export");
        // This is a daemon thread so an unfinished export doesn't keep the game process alive.
        t.setDaemon(true);
        t.start();
    }

    /** Asks to cancel. */
    public void cancel() {
        if (!running()) return;
        // Past ASKING this flag is all cancel does: the worker sees it through progress(), after
        // the download and per zip buffer, and its catch block then calls fail("cancelled"). In
        // ASKING no worker exists yet, so the host is told and the export fails here.
        cancelled = true;
        if (phase == Phase.ASKING) {
            String id = nestId;
            client.send("nest_download", m -> { m.addProperty("nest", id); m.addProperty("cancel", true); });
            fail("cancelled");
        }
    }

    private void fail(String reason) {
        error = reason;
        phase = Phase.FAILED;
        client.changed();
        // Notice only when the download screen isn't open; an open one shows FAILED itself.
        String n = name;
        // A cancel raises no notice at all.
        if (!"cancelled".equals(reason)) {
            Minecraft.getInstance().execute(() -> {
                if (!(Minecraft.getInstance().screen instanceof ServerDownloadScreen)) {
                    Notifications.notice("quadafen.notice.export_failed", List.of(n));
                }
            });
        }
    }

    /** Progress feed for the download. */
    private WorldSync.Progress progress() {
        return new WorldSync.Progress() {
            @Override public void update(String s, long a, long b) { stage = s; done = a; total = b; }
            @Override public boolean cancelled() { return cancelled; }
        };
    }

    // Fills the staging tree, then the zip, then moves the world into saves.
    private void run(String token) {
        Minecraft mc = Minecraft.getInstance();
        Path saves = mc.getLevelSource().getBaseDir().toAbsolutePath().normalize();
        Path exports = exportsDir();
        Path staging = mc.gameDirectory.toPath().toAbsolutePath().normalize()
                .resolve("quadafen").resolve("export").resolve(LevelFiles.levelId(nestId));
        Path zipTmp = null;

        try {
            // Clear leftovers of an earlier, interrupted export of this nest.
            WorldSync.deleteTree(staging);

            ControlClient.Target t = ControlClient.Target.parse(NgConfig.serverAddress(), NgConfig.fingerprint());
            WorldSync.download(new WorldSync.Target(t.host(), t.port(), t.fingerprint()),
                    token, staging, 0, progress());
            if (cancelled) throw new IOException("cancelled");

            // Drop the vault's own manifest files; the export is a plain world.
            Files.deleteIfExists(staging.resolve(".quadafen-sync.json"));
            Files.deleteIfExists(staging.resolve("quadafen-nest.json"));

            // This check runs after the manifests are dropped. A download without level.dat is not
            // a world.
            if (!Files.exists(staging.resolve("level.dat"))) throw new IOException("no level.dat");

            byte[] icon = ServerIcons.pngFor(client.nestAnywhere(nestId));
            if (icon != null) Files.write(staging.resolve("icon.png"), icon);

            // The timestamp keeps two downloads of one nest apart and names each
            // for the snapshot time when known.
            String display = name + " (" + stamp(at) + ")";
            String[] names = names(saves, exports, display);
            String f = names[0];
            // Give the world the chosen display name.
            LevelFiles.neutralize(staging, names[1]);

            // Zip before the move; the folder stays staged until the zip is whole.
            phase = Phase.PACKING;
            stage = "zip";
            Files.createDirectories(exports);
            // The zip is written under a .tmp name and renamed when whole, so a .zip in the
            // exports folder is never partial; the catch block deletes a leftover .tmp.
            zipTmp = exports.resolve(f + ".zip.tmp");
            Path zipFile = exports.resolve(f + ".zip");
            zip(staging, zipTmp, f);
            if (cancelled) throw new IOException("cancelled");
            Files.move(zipTmp, zipFile, StandardCopyOption.REPLACE_EXISTING);
            zipTmp = null;

            // Move the staged world into saves; copy it over if a plain move fails.
            Path target = saves.resolve(f);
            Files.createDirectories(saves);
            try {
                // A non-empty directory can't be moved to another file store, so that case falls
                // back to a copy followed by deleting the staging tree.
                Files.move(staging, target);
            } catch (IOException e) {
                try {
                    WorldSync.mirror(staging, target);
                } catch (IOException copy) {
                    // A partial copy is no world, and a failed export leaves no zip either.
                    WorldSync.deleteTree(target);
                    Files.deleteIfExists(zipFile);
                    throw copy;
                }
                WorldSync.deleteTree(staging);
            }

            // These fields are written before the volatile write of DONE, so a reader that sees
            // DONE also sees the folder, world and zip.
            folder = f;
            world = target;
            zip = zipFile;
            phase = Phase.DONE;
            client.changed();
            Quadafen.LOG.info("Quadafen: saved \"{}\" v{} as the world {} and {}", name, version, target, zipFile);
            mc.execute(() -> {
                if (!(mc.screen instanceof ServerDownloadScreen)) {
                    Notifications.notice("quadafen.notice.export_done", List.of(f));
                }
            });
        } catch (Exception e) {
            // A cancel is not logged.
            if (!cancelled) Quadafen.LOG.warn("Quadafen: saving \"{}\" failed", name, e);
            try {
                WorldSync.deleteTree(staging);
                if (zipTmp != null) Files.deleteIfExists(zipTmp);
            } catch (IOException ignored) {}
            // The reason is chosen in this order: cancelled, then the vault's own reason, then
            // "other".
            fail(cancelled ? "cancelled"
                    : (e instanceof WorldSync.VaultException ve ? ve.reason : "other"));
        }
    }

    /** yyyy-MM-dd HH-mm from the snapshot time, or now if unknown. */
    static String stamp(long at) {
        // A value of 0 or less means the snapshot time is unknown, and the current local time is
        // used. Hours and minutes are joined by '-' because ':' is among the characters names()
        // replaces.
        LocalDateTime t = at > 0
                ? LocalDateTime.ofInstant(Instant.ofEpochMilli(at), ZoneId.systemDefault())
                : LocalDateTime.now();
        return t.format(DateTimeFormatter
                .ofPattern("yyyy-MM-dd HH-mm", Locale.ROOT));
    }

    // Windows refuses these device names, so they're ruled out everywhere.
    private static final Set<String> RESERVED =
            Set.of("CON", "PRN", "AUX", "NUL",
                    "COM1", "COM2", "COM3", "COM4", "COM5", "COM6", "COM7", "COM8", "COM9",
                    "LPT1", "LPT2", "LPT3", "LPT4", "LPT5", "LPT6", "LPT7", "LPT8", "LPT9");

    /**
     * The names a download is saved under in this saves folder and the exports
     * one beside it, as {folder, level_name}.
     * Characters filesystems reject become underscores.
     * A name is taken when either folder already holds something of it, so the
     * world folder and its zip always share one name.
     */
    static String[] names(Path saves, Path exports, String display) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < display.length(); i++) {
            char c = display.charAt(i);
            // Control characters and <>:"/\|?* become '_', so "a:b" becomes "a_b".
            b.append(c < 0x20 || "<>:\"/\\|?*".indexOf(c) >= 0 ? '_' : c);
        }
        String base = b.toString().trim();
        if (base.length() > 80) base = base.substring(0, 80).trim();
        while (base.endsWith(".")) base = base.substring(0, base.length() - 1).trim();
        // An empty name, or a reserved device stem before the first dot, gets a leading
        // underscore: "nul.txt" becomes "_nul.txt" and "" becomes "_".
        if (base.isEmpty() || RESERVED.contains(base.toUpperCase(Locale.ROOT).split("\\.")[0])) {
            base = "_" + base;
        }
        String name = base;
        String suffix = "";
        // A name counts as taken if either the saves folder or the exports folder has it, and
        // numbering starts at " (2)". For example, if "W" exists, this gives {"W (2)", display + "
        // (2)"}.
        for (int n = 2; Files.exists(saves.resolve(name)) || Files.exists(exports.resolve(name + ".zip")); n++) {
            suffix = " (" + n + ")";
            name = base + suffix;
        }
        // The level name keeps the unsanitized display text but takes the same suffix as the
        // folder.
        return new String[]{name, display + suffix};
    }

    private void zip(Path from, Path to, String top) throws IOException {
        List<Path> files = new ArrayList<>();
        long[] size = {0};
        Files.walkFileTree(from, new SimpleFileVisitor<Path>() {
            @Override public FileVisitResult visitFile(Path f, BasicFileAttributes a) {
                // Only regular files count, so the total is the sum of the bytes the loop below
                // will read.
                if (a.isRegularFile()) { files.add(f); size[0] += a.size(); }
                return FileVisitResult.CONTINUE;
            }
        });
        // Stable entry order.
        files.sort(Comparator.comparing(Path::toString));
        long sum = 0;
        done = 0;
        total = size[0];
        try (OutputStream raw = Files.newOutputStream(to);
             ZipOutputStream z = new ZipOutputStream(new BufferedOutputStream(raw, 65536))) {
            byte[] buf = new byte[65536];
            for (Path f : files) {
                // Every entry sits under top with '/' separators, so the archive unpacks to one
                // folder named like the world.
                String rel = from.relativize(f).toString().replace('\\', '/');
                ZipEntry e = new ZipEntry(top + "/" + rel);
                e.setTime(Files.getLastModifiedTime(f).toMillis());
                z.putNextEntry(e);
                try (InputStream in = Files.newInputStream(f)) {
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        z.write(buf, 0, n);
                        done = (sum += n);
                        // A cancel throws mid-file; try-with-resources closes the streams, and
                        // run() removes the .tmp.
                        if (cancelled) throw new IOException("cancelled");
                    }
                }
                z.closeEntry();
            }
        }
    }
}
