package dev.quadafen.common.vault;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import dev.quadafen.common.Wire;
import dev.quadafen.common.net.Tls;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import javax.net.ssl.SSLSocket;

/**
 * Delta-sync of a world folder against a vault: upload/download only the
 * blocks that differ, with dedup of identical blocks.
 *
 * <p>Downloads assemble into a temp dir beside the world and then move the
 * changed files in, so a failed download leaves the existing world untouched.
 */
public final class WorldSync {

    public static final String CACHE = ".quadafen-sync.json";
    public static final String MARKER = "quadafen-nest.json";
    private static final Set<String> SKIP =
            Set.of("session.lock", CACHE, MARKER, "level.dat_old");
    private static final Gson GSON = new Gson();

    /** Phase progress. */
    public interface Progress {
        void update(String phase, long done, long total);

        /** Cooperative cancel; abort the transfer when true. */
        default boolean cancelled() {
            return false;
        }
    }

    public static final class VaultException extends IOException {
        /**
         * The server's reason without the "vault: " prefix of the message.
         */
        public final String reason;

        public VaultException(String reason) {
            super("vault: " + reason);
            this.reason = reason;
        }
    }

    /** A vault endpoint plus the server certificate's fingerprint to pin. */
    public record Target(String host, int port, String fingerprint) {}

    /** Where a block's bytes live on disk. */
    record Loc(Path file, long offset, int len) {}

    /** Local view of a folder: its manifest plus hash to file offset map. */
    public static final class Scan {
        public final Manifest manifest = new Manifest();
        final Map<String, Loc> where = new HashMap<>();
    }

    private WorldSync() {}

    public static boolean skipped(String rel) {
        // With no slash, lastIndexOf gives -1 and the whole path is the name.
        String name = rel.substring(rel.lastIndexOf('/') + 1);
        // Anything under a top-level name starting with .quadafen is excluded, including the cache
        // file.
        return SKIP.contains(name) || name.endsWith(".tmp") || rel.startsWith(".quadafen");
    }

    // ----- scanning + manifest -------------------------------------------

    /**
     * Walks the folder, hashing only files whose size or mtime changed since the
     * last scan (per-folder cache); unchanged files reuse the cached block hashes.
     */
    public static Scan scan(Path folder, Progress p) throws IOException {
        folder = folder.toAbsolutePath().normalize();
        Scan out = new Scan();
        // A missing folder yields an empty manifest and writes no cache.
        if (!Files.isDirectory(folder)) return out;

        Map<String, CacheEntry> cache = readCache(folder);
        Map<String, CacheEntry> fresh = new HashMap<>();
        List<Path> files = new ArrayList<>();
        Files.walkFileTree(folder, new SimpleFileVisitor<>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                if (attrs.isRegularFile()) files.add(file);
                return FileVisitResult.CONTINUE;
            }
        });
        // Sorted so the manifest order and block locations are the same on every scan.
        files.sort(Comparator.comparing(Path::toString));
        long total = 0, done = 0;
        for (Path f : files) total += Files.size(f);

        byte[] buf = new byte[Manifest.BLOCK];
        for (Path f : files) {
            String rel = folder.relativize(f).toString().replace('\\', '/');
            long size = Files.size(f);
            // Skipped files still count toward progress, because their sizes are already in the
            // total.
            if (skipped(rel) || !Manifest.validPath(rel)) { done += size; continue; }
            long mtime = Files.getLastModifiedTime(f).toMillis();

            List<String> blocks;
            CacheEntry c = cache.get(rel);
            // The cached hashes are reused only when size, mtime and block count all agree with
            // the file on disk.
            if (c != null && c.size == size && c.mtime == mtime
                    && c.blocks.size() == Manifest.blocksFor(size)) {
                blocks = c.blocks;
            } else {
                blocks = new ArrayList<>();
                try (InputStream in = Files.newInputStream(f)) {
                    int n;
                    while ((n = in.readNBytes(buf, 0, buf.length)) > 0) {
                        blocks.add(VaultIO.sha256(buf, 0, n));
                        // readNBytes returns a short count only at end of stream, so a short block
                        // is the last one.
                        if (n < buf.length) break;
                    }
                }
                // A file that changed mid-scan must not ship inconsistent blocks.
                if (blocks.size() != Manifest.blocksFor(size)) {
                    throw new IOException(rel + " changed while reading");
                }
            }
            for (int i = 0; i < blocks.size(); i++) {
                // Casting before multiplying keeps offsets past 2 GiB from overflowing int. For a
                // 300000-byte file, block 2 starts at 262144 and holds 300000 - 262144 = 37856
                // bytes.
                long off = (long) i * Manifest.BLOCK;
                // First location wins, so identical blocks in several files map to one place on
                // disk; the sorted walk makes that choice repeatable.
                out.where.putIfAbsent(blocks.get(i),
                        new Loc(f, off, (int) Math.min(Manifest.BLOCK, size - off)));
            }
            out.manifest.files.add(new Manifest.Entry(rel, size, List.copyOf(blocks)));
            // Built only from files seen in this scan, so entries for deleted or skipped files
            // drop out of the written cache.
            fresh.put(rel, new CacheEntry(size, mtime, blocks));
            done += size;
            if (p != null) {
                p.update("scan", done, total);
                if (p.cancelled()) throw new IOException("cancelled");
            }
        }
        // Reached only after a full scan; a cancel or failure throws first and leaves the previous
        // cache in place.
        writeCache(folder, fresh);
        return out;
    }

    private static final class CacheEntry {
        /**
         * Serialized by Gson as the per-file cache record.
         */
        long size, mtime;
        List<String> blocks;

        CacheEntry(long s, long m, List<String> b) {
            size = s;
            mtime = m;
            blocks = b;
        }
    }

    private static Map<String, CacheEntry> readCache(Path folder) {
        try {
            Path f = folder.resolve(CACHE);
            if (!Files.exists(f)) return Map.of();
            Map<String, CacheEntry> m = GSON.fromJson(Files.readString(f, StandardCharsets.UTF_8),
                    new TypeToken<Map<String, CacheEntry>>() {}.getType());
            return m == null ? Map.of() : m;
        } catch (Exception e) {
            // Any unreadable or malformed cache just forces a full rehash.
            return Map.of(); // cache is best-effort
        }
    }

    private static void writeCache(Path folder, Map<String, CacheEntry> m) {
        try {
            Files.writeString(folder.resolve(CACHE), GSON.toJson(m), StandardCharsets.UTF_8);
        } catch (IOException ignored) {
            // cache is best-effort
        }
    }

    // ----- connection ------------------------------------------------------

    private record Conn(SSLSocket socket, DataInputStream in, DataOutputStream out, JsonObject[] reply)
            implements AutoCloseable {
        @Override
        public void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    private static Conn open(Target t, JsonObject hello) throws IOException {
        SSLSocket s = Tls.connect(t.host(), t.port(), t.fingerprint(), 10_000);
        // Any read that waits more than three minutes fails the transfer.
        s.setSoTimeout(180_000);
        Conn c = new Conn(s,
                new DataInputStream(new BufferedInputStream(s.getInputStream(), 65536)),
                new DataOutputStream(new BufferedOutputStream(s.getOutputStream(), 65536)),
                new JsonObject[1]);
        try {
            Wire.write(c.out, hello);
            JsonObject r = Wire.read(c.in);
            if (r == null) throw new IOException("closed");
            if ("error".equals(Wire.type(r))) throw new VaultException(Wire.str(r, "reason", "error"));
            // Kept so callers can read fields of the hello reply, such as the version in download.
            c.reply[0] = r;
            return c;
        } catch (IOException e) {
            // Closes the socket on a failed handshake so it is not left open.
            c.close();
            throw e;
        }
    }

    private static JsonObject hello(String op, String token) {
        JsonObject h = Wire.msg("vault");
        h.addProperty("op", op);
        h.addProperty("token", token);
        return h;
    }

    // ----- upload ------------------------------------------------------------

    /** Uploads the folder; returns the new version number. */
    public static int upload(Target t, String token, Path folder, int base, String kind, Progress p)
            throws IOException {
        return upload(t, token, folder, base, kind, p, 0);
    }

    /** Uploads, sending {@code dv} to the vault when it is positive. */
    public static int upload(Target t, String token, Path folder, int base, String kind, Progress p,
                             int dv) throws IOException {
        return uploadSaved(t, token, folder, base, kind, p, dv).version();
    }

    /**
     * What a confirmed upload actually produced. {@code version} is the number
     * the vault assigned the snapshot it just saved.
     */
    public record Saved(int version, int head, boolean rescued) {}

    /** Uploads, reporting the version the vault actually saved. */
    public static Saved uploadSaved(Target t, String token, Path folder, int base, String kind,
                                    Progress p, int dv) throws IOException {
        folder = folder.toAbsolutePath().normalize();
        Scan sc = scan(folder, p);

        JsonObject h = hello("put", token);
        h.addProperty("base", base);
        h.addProperty("kind", kind);
        // Zero or negative leaves the field out entirely.
        if (dv > 0) h.addProperty("dv", dv);
        try (Conn c = open(t, h)) {
            VaultIO.writeManifest(c.out, sc.manifest);
            List<String> missing = VaultIO.readHashes(c.in);

            long total = 0, done = 0;
            // Every requested hash is checked and its length summed before any block is sent, so
            // an unknown hash fails the upload before any data goes out.
            for (String m : missing) {
                Loc l = sc.where.get(m);
                if (l == null) throw new IOException("server asked for an unknown block");
                total += l.len;
            }
            // Stream straight from the source files: one open at a time, the
            // block bytes never pile up in the heap.
            byte[] buf = new byte[Manifest.BLOCK];
            Path openPath = null;
            RandomAccessFile raf = null;
            try {
                for (String m : missing) {
                    Loc l = sc.where.get(m);
                    // The server decides the order; consecutive blocks from the same file reuse
                    // the open handle.
                    if (!l.file.equals(openPath)) {
                        if (raf != null) raf.close();
                        raf = new RandomAccessFile(l.file.toFile(), "r");
                        openPath = l.file;
                    }
                    raf.seek(l.offset);
                    // Throws EOFException if the file shrank since the scan.
                    raf.readFully(buf, 0, l.len);
                    // The file may have changed since the scan.
                    if (!VaultIO.sha256(buf, 0, l.len).equals(m)) {
                        throw new IOException(l.file.getFileName() + " changed while uploading");
                    }
                    VaultIO.writeBlock(c.out, m, l.len, VaultIO.pack(buf, l.len));
                    done += l.len;
                    if (p != null) {
                        p.update("upload", done, total);
                        if (p.cancelled()) throw new IOException("cancelled");
                    }
                }
            } finally {
                if (raf != null) raf.close();
            }
            // The output is buffered by 64 KiB; without this flush the last blocks can sit in the
            // buffer while the read below waits for a reply that never comes until the 180 s
            // timeout.
            c.out.flush();

            JsonObject r = Wire.read(c.in);
            if (r == null) throw new IOException("closed before the upload was confirmed");
            if ("error".equals(Wire.type(r))) throw new VaultException(Wire.str(r, "reason", "error"));
            // -1 when the reply has no version; head falls back to the saved version.
            int v = Wire.num(r, "version", -1);
            return new Saved(v, Wire.num(r, "head", v), Wire.bool(r, "rescued", false));
        }
    }

    // ----- download ---------------------------------------------------------

    /** Downloads a version (0 = head) into the folder; returns its version. */
    public static int download(Target t, String token, Path folder, int version, Progress p)
            throws IOException {
        JsonObject h = hello("get", token);
        // Zero or a negative value leaves the field out and asks for the head.
        if (version > 0) h.addProperty("version", version);

        folder = folder.toAbsolutePath().normalize();
        Files.createDirectories(folder);
        // A sibling of the world, e.g. saves/World becomes saves/World.quadafen-tmp; leftovers
        // from an earlier failed run are cleared first.
        Path tmp = folder.resolveSibling(folder.getFileName() + ".quadafen-tmp");
        deleteTree(tmp);
        try (Conn c = open(t, h)) {
            int got = Wire.num(c.reply[0], "version", -1);
            Manifest m = VaultIO.readManifest(c.in);
            Scan local = scan(folder, p); // hashes what we already have

            // Reuse needs no byte counting; only fetched blocks show on the bar.
            Set<String> want = new LinkedHashSet<>();
            long total = 0;
            Map<String, Integer> sizes = new HashMap<>();
            for (Manifest.Entry e : m.files)
                for (int i = 0; i < e.blocks().size(); i++) {
                    String b = e.blocks().get(i);
                    int len = (int) Math.min(Manifest.BLOCK, e.size() - (long) i * Manifest.BLOCK);
                    sizes.put(b, len);
                    // The set keeps each hash once, so a block shared by several files is
                    // requested and counted in the total only once; blocks found locally are never
                    // requested.
                    if (!local.where.containsKey(b) && want.add(b)) total += len;
                }
            VaultIO.writeHashes(c.out, new ArrayList<>(want));

            Path blobs = tmp.resolve("blobs");
            Files.createDirectories(blobs);
            long done = 0;
            // Expects exactly one block per requested hash, stored under its hash name.
            for (int i = 0; i < want.size(); i++) {
                VaultIO.Block b = VaultIO.readBlock(c.in);
                if (!want.contains(b.hash())) throw new IOException("server sent an unexpected block");
                byte[] raw = b.verified();
                Files.write(blobs.resolve(b.hash()), raw);
                done += raw.length;
                if (p != null) {
                    p.update("download", done, total);
                    if (p.cancelled()) throw new IOException("cancelled");
                }
            }

            apply(folder, tmp, m, local, p);
            return got;
        } finally {
            // Runs on success and on failure, so the temp tree never outlives the call.
            deleteTree(tmp);
        }
    }

    /**
     * Builds the changed files beside the old world and moves them in file by
     * file. A failure mid-way leaves some files new and some old, but never a
     * truncated file.
     */
    private static void apply(Path folder, Path tmp, Manifest m, Scan local, Progress p)
            throws IOException {
        Path built = tmp.resolve("files");
        Map<String, CacheEntry> cache = new HashMap<>();
        List<String> changed = new ArrayList<>();
        long total = m.totalSize(), done = 0;
        byte[] buf = new byte[Manifest.BLOCK];

        for (Manifest.Entry e : m.files) {
            Manifest.Entry mine = local.manifest.find(e.path());
            // Counted before the skip, so unchanged files also advance the bar.
            done += e.size();
            // A file with the same size and block list is left in place and not rebuilt.
            if (mine != null && mine.size() == e.size() && mine.blocks().equals(e.blocks())) continue;

            Path target = built.resolve(e.path()).normalize();
            // Manifest paths come from the vault; a path that normalizes outside the build dir
            // aborts the download.
            if (!target.startsWith(built.normalize())) throw new IOException("bad path " + e.path());
            Files.createDirectories(target.getParent());
            try (OutputStream out = Files.newOutputStream(target)) {
                for (int i = 0; i < e.blocks().size(); i++) {
                    String b = e.blocks().get(i);
                    Path blob = tmp.resolve("blobs").resolve(b);
                    // Blocks already held locally are read from the live world files, which is why
                    // every changed file is fully built before any file is moved in; swapping
                    // earlier could overwrite a file that a later build still reads from.
                    if (Files.exists(blob)) {
                        out.write(Files.readAllBytes(blob));
                    } else {
                        Loc l = local.where.get(b); // block we already held locally
                        if (l == null) throw new IOException("missing block for " + e.path());
                        try (RandomAccessFile raf = new RandomAccessFile(l.file.toFile(), "r")) {
                            raf.seek(l.offset);
                            raf.readFully(buf, 0, l.len);
                        }
                        out.write(buf, 0, l.len);
                    }
                }
            }
            changed.add(e.path());
            if (p != null) p.update("write", done, total);
        }

        // Swap the changed files in, then drop what the version no longer has.
        for (String rel : changed) {
            Path dst = folder.resolve(rel);
            // Same containment check against the world folder.
            if (!dst.normalize().startsWith(folder.normalize())) throw new IOException("bad path " + rel);
            Files.createDirectories(dst.getParent());
            Files.move(built.resolve(rel), dst, StandardCopyOption.REPLACE_EXISTING);
        }
        Set<String> keep = new HashSet<>();
        for (Manifest.Entry e : m.files) keep.add(e.path());
        // Only files the local scan listed are deleted, so skipped names such as session.lock and
        // the cache file are never removed here.
        for (Manifest.Entry e : local.manifest.files)
            if (!keep.contains(e.path())) Files.deleteIfExists(folder.resolve(e.path()));

        // The world now holds exactly this manifest, so a follow-up upload must
        // hash nothing.
        for (Manifest.Entry e : m.files) {
            Path f = folder.resolve(e.path());
            cache.put(e.path(), new CacheEntry(e.size(), Files.getLastModifiedTime(f).toMillis(), e.blocks()));
        }
        writeCache(folder, cache);
    }

    // ----- helpers -----------------------------------------------------------

    public static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            // Reverse order puts children before their parents, so each directory is empty when it
            // is deleted.
            for (Path x : s.sorted(Comparator.reverseOrder()).toList()) Files.deleteIfExists(x);
        }
    }

    /**
     * Mirrors {@code from} onto {@code to}: walks the source and copies files
     * that are new or whose size/mtime differ, then deletes target files that
     * no longer exist in the source. Never touches the source. Returns the
     * number of bytes copied.
     */
    public static long mirror(Path from, Path to) throws IOException {
        Path src = from.toAbsolutePath().normalize();
        Path dst = to.toAbsolutePath().normalize();
        return mirrorAbs(src, dst);
    }

    private static long mirrorAbs(Path from, Path to) throws IOException {
        Files.createDirectories(to);
        Set<String> seen = new HashSet<>();
        // A one-element array, since the visitor can only capture effectively final locals.
        long[] copied = {0};
        Files.walkFileTree(from, new SimpleFileVisitor<>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                String rel = from.relativize(file).toString().replace('\\', '/');
                if (!attrs.isRegularFile() || skipped(rel)) return FileVisitResult.CONTINUE;
                seen.add(rel);
                Path dst = to.resolve(rel);
                if (Files.exists(dst) && Files.size(dst) == attrs.size()
                        && Files.getLastModifiedTime(dst).equals(attrs.lastModifiedTime()))
                    return FileVisitResult.CONTINUE;
                Files.createDirectories(dst.getParent());
                // COPY_ATTRIBUTES carries the mtime over, so the size-and-mtime check above skips
                // this file on the next mirror.
                Files.copy(file, dst, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
                copied[0] += attrs.size();
                return FileVisitResult.CONTINUE;
            }
        });
        // Delete target files that are no longer in the source.
        try (Stream<Path> s = Files.walk(to)) {
            for (Path x : s.filter(Files::isRegularFile).toList()) {
                String rel = to.relativize(x).toString().replace('\\', '/');
                // Skipped names were never added to seen, so this check keeps them in the target.
                if (!seen.contains(rel) && !skipped(rel)) Files.deleteIfExists(x);
            }
        }
        return copied[0];
    }

}
