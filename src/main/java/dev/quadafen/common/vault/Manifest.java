package dev.quadafen.common.vault;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * The backup manifest: each file as a path, a size and the hashes of
 * its blocks of {@code BLOCK} bytes (the last may be shorter).
 *
 * Parsing and validating happen here once, so every side that reads a
 * manifest reaches the same verdict.
 */
public final class Manifest {
    /** block size in bytes */
    public static final int BLOCK = 128 * 1024;

    /** a block address: sha256 as lowercase hex */
    private static final java.util.regex.Pattern HASH = java.util.regex.Pattern.compile("[0-9a-f]{64}");

    /** Windows device names: such a file cannot exist there, also with
     *  an extension (con, con.txt, con.tar.gz) */
    private static final Set<String> RESERVED = Set.of(
            "con", "prn", "aux", "nul", "com1", "com2", "com3", "com4", "com5",
            "com6", "com7", "com8", "com9", "lpt1", "lpt2", "lpt3", "lpt4", "lpt5",
            "lpt6", "lpt7", "lpt8", "lpt9");

    /**
     * blocks holds one sha256 hex string per BLOCK-sized slice of the file. parse stores an
     * immutable copy.
     */
    public record Entry(String path, long size, List<String> blocks) {}

    public final List<Entry> files = new ArrayList<>();

    /**
     * This cannot overflow for a parsed manifest, which has at most 200,000 files of 16 GiB each.
     */
    public long totalSize() {
        long n = 0;
        for (Entry e : files) {
            n += e.size();
        }
        return n;
    }

    /** The distinct blocks of all files, in first-seen order. */
    public Set<String> uniqueBlocks() {
        // A block shared by several files appears only once.
        Set<String> out = new LinkedHashSet<>();
        for (Entry e : files) {
            out.addAll(e.blocks());
        }
        return out;
    }

    /**
     * This is an exact, case-sensitive match and returns null when the path is absent.
     */
    public Entry find(String path) {
        for (Entry e : files) {
            if (e.path().equals(path)) {
                return e;
            }
        }
        return null;
    }

    // ——— JSON round trip ———

    public JsonObject toJson() {
        JsonObject o = new JsonObject();
        JsonArray a = new JsonArray();
        for (Entry e : files) {
            JsonObject f = new JsonObject();
            // The short keys p, s and b must stay in step with parse.
            f.addProperty("p", e.path());
            f.addProperty("s", e.size());
            JsonArray b = new JsonArray();
            e.blocks().forEach(b::add);
            f.add("b", b);
            a.add(f);
        }
        o.add("files", a);
        return o;
    }

    public byte[] toBytes() {
        return toJson().toString().getBytes(StandardCharsets.UTF_8);
    }

    /** strict load: a manifest that does not check out is rejected as a
     *  whole */
    public static Manifest parse(byte[] json) {
        // Malformed JSON, or a missing or mistyped field, throws a runtime exception from Gson or
        // a null access, not IllegalArgumentException. Callers need to catch RuntimeException.
        JsonElement root = JsonParser.parseString(new String(json, StandardCharsets.UTF_8));
        if (!root.isJsonObject()) {
            throw new IllegalArgumentException("manifest is not an object");
        }
        Manifest m = new Manifest();
        Set<String> seen = new HashSet<>();
        for (JsonElement el : root.getAsJsonObject().getAsJsonArray("files")) {
            JsonObject f = el.getAsJsonObject();
            String path = f.get("p").getAsString();
            long size = f.get("s").getAsLong();
            if (!validPath(path)) {
                throw new IllegalArgumentException("bad path " + path);
            }
            // Duplicates are judged case-insensitively, because A.txt and a.txt would land on the
            // same file on a case-insensitive filesystem.
            if (!seen.add(path.toLowerCase(Locale.ROOT))) {
                throw new IllegalArgumentException("duplicate path " + path);
            }
            // This is checked before blocksFor so that its int result stays in range: 16 GiB is
            // 131072 blocks.
            if (size < 0 || size > 1024L * 1024 * 1024 * 16) { // at most 16 GiB per file
                throw new IllegalArgumentException("bad size " + size);
            }
            List<String> blocks = new ArrayList<>();
            for (JsonElement b : f.getAsJsonArray("b")) {
                String h = b.getAsString();
                if (!HASH.matcher(h).matches()) {
                    throw new IllegalArgumentException("bad hash");
                }
                blocks.add(h);
            }
            // The hash list must match the size exactly, so a file cannot list more or fewer
            // blocks than its bytes fill.
            if (blocks.size() != blocksFor(size)) {
                throw new IllegalArgumentException("block count of " + path);
            }
            m.files.add(new Entry(path, size, List.copyOf(blocks)));
        }
        // More than 200,000 entries rejects the whole manifest.
        if (m.files.size() > 200_000) {
            throw new IllegalArgumentException("too many files");
        }
        return m;
    }

    public static int blocksFor(long size) {
        // This is ceiling division. Example: 0 bytes gives 0 blocks, 131072 gives 1, 131073 gives
        // 2.
        return (int) ((size + BLOCK - 1) / BLOCK);
    }

    /** the path gate: these strings come from untrusted hands, so only
     *  clean relative paths pass */
    public static boolean validPath(String path) {
        if (path == null || path.isEmpty() || path.length() > 400) {
            return false;
        }
        // Limit -1 keeps trailing empty parts, so "a/", "/a" and "a//b" all fail the empty-segment
        // check below.
        String[] parts = path.split("/", -1);
        if (parts.length > 12) {
            return false;
        }
        for (String s : parts) {
            if (s.isEmpty() || s.equals(".") || s.equals("..")) {
                return false;
            }
            if (s.length() > 120) {
                return false;
            }
            // Windows specials: trailing dot/space are stripped
            // silently, a file arrives under another name than written
            if (s.endsWith(".") || s.endsWith(" ") || s.startsWith(" ")) {
                return false;
            }
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                // Rejecting backslash and colon keeps '/' the only separator and rules out drive
                // letters.
                if (c < 0x20 || c == 0x7f
                        || "\\:*?\"<>|".indexOf(c) >= 0) {
                    return false;
                }
            }
            // "con.txt" is as reserved as "con"
            String base = s.contains(".") ? s.substring(0, s.indexOf('.')) : s;
            if (RESERVED.contains(base.toLowerCase(Locale.ROOT))) {
                return false;
            }
        }
        return true;
    }
}
