package dev.quadafen.common.perm;

import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Pure rules for the ops file: the map uuid → op level, where only the
 * levels 0, 2 and 4 are kept.
 */
public final class OpsPlan {
    /** the file, written atomically */
    public static final String FILE = "quadafen-ops.json";

    private OpsPlan() {
    }

    /** clamp levels to the three supported: 4 and above = 4, 2..3 = 2,
     *  everything else 0 */
    public static int level(int l) {
        // Example: -1 and 1 give 0, 3 gives 2, 7 gives 4.
        return l >= 4 ? 4 : l >= 2 ? 2 : 0;
    }

    /** The cycle 0 → 2 → 4 → 0. */
    public static int next(int l) {
        // Clamping first keeps odd levels on the cycle: next(3) is 4 and next(9) is 0.
        return switch (level(l)) {
            case 0 -> 2;
            case 2 -> 4;
            default -> 0;
        };
    }

    /** one spelling, or null for a string that is not a uuid */
    public static String uuid(String s) {
        // Each dash is optional, so dashed, undashed and partly dashed forms all pass. Surrounding
        // whitespace is ignored.
        if (s == null || !UUID_FORM.matcher(s.trim()).matches()) return null;
        // Once the dashes are removed, exactly 32 lowercase hex digits remain, which are re-split
        // 8-4-4-4-12.
        String h = s.trim().replace("-", "").toLowerCase(java.util.Locale.ROOT);
        return h.substring(0, 8) + "-" + h.substring(8, 12) + "-" + h.substring(12, 16)
                + "-" + h.substring(16, 20) + "-" + h.substring(20);
    }

    /** Granted levels plus the host at op 4. Without cheats the result
     *  is empty. */
    public static Map<String, Integer> ordinary(boolean cheats, String host, Map<String, Integer> granted) {
        Map<String, Integer> out = new LinkedHashMap<>();
        // Without cheats not even the host is kept.
        if (!cheats) return out;
        for (Map.Entry<String, Integer> e : granted.entrySet()) {
            String u = uuid(e.getKey());
            int l = level(e.getValue() == null ? 0 : e.getValue());
            // Entries with a bad uuid or a level of 0 (null counts as 0) are dropped. Keys
            // spelling the same uuid differently collapse to one, and the later value wins.
            if (u != null && l > 0) out.put(u, l);
        }
        String h = uuid(host);
        // This is put after the grants, so the host is 4 even if a grant says otherwise.
        if (h != null) out.put(h, 4);
        return out;
    }

    /** Granted levels, with the owner exactly at op 4 (a stale grant
     *  entry for the owner is ignored). */
    public static Map<String, Integer> server(String owner, Map<String, Integer> grants) {
        Map<String, Integer> out = new LinkedHashMap<>();
        String o = uuid(owner);
        for (Map.Entry<String, Integer> e : grants.entrySet()) {
            String u = uuid(e.getKey());
            int l = level(e.getValue() == null ? 0 : e.getValue());
            // Skipping the owner here means the put below appends it last in iteration order, not
            // at its grant's position.
            if (u == null || l <= 0 || u.equals(o)) continue;
            out.put(u, l);
        }
        if (o != null) out.put(o, 4);
        return out;
    }

    /** The import: the given ops with clamped levels, or, when there are
     *  none, just the owner at op 4. */
    public static Map<String, Integer> parse(JsonObject ops, Iterable<String> staff, String owner) {
        Map<String, Integer> out = new LinkedHashMap<>();
        // Keys are kept as given, not normalised, and level 0 entries stay. The owner is added
        // only when ops is null; an empty object yields an empty map.
        if (ops != null) {
            for (Map.Entry<String, com.google.gson.JsonElement> e : ops.entrySet()) {
                try {
                    // getAsInt throws a runtime exception for a non-numeric value, so only that
                    // entry is lost.
                    out.put(e.getKey(), level(e.getValue().getAsInt()));
                } catch (RuntimeException ignored) {
                    // an unreadable level is skipped
                }
            }
        } else if (owner != null) {
            out.put(owner, 4);
        }
        return out;
    }

    private static final java.util.regex.Pattern UUID_FORM = java.util.regex.Pattern.compile(
            "[0-9a-fA-F]{8}-?[0-9a-fA-F]{4}-?[0-9a-fA-F]{4}-?[0-9a-fA-F]{4}-?[0-9a-fA-F]{12}");

    /** what is written on disk: level per uuid; empty when the file is
     *  missing or unreadable */
    public static Map<String, Integer> readGrants(java.nio.file.Path worldDir) {
        Map<String, Integer> out = new java.util.HashMap<>();
        try {
            java.nio.file.Path f = worldDir.resolve(FILE);
            // A missing file, or a directory in its place, reads as no grants.
            if (!java.nio.file.Files.isRegularFile(f)) return out;
            JsonObject o = com.google.gson.JsonParser.parseString(
                    java.nio.file.Files.readString(f, java.nio.charset.StandardCharsets.UTF_8)).getAsJsonObject();
            for (Map.Entry<String, com.google.gson.JsonElement> e : o.entrySet()) {
                String u = uuid(e.getKey());
                // A single unreadable level throws here, and the catch then discards every entry.
                // parse, by contrast, skips just that one.
                int l = level(e.getValue().getAsInt());
                if (u != null && l > 0) out.put(u, l);
            }
        } catch (java.io.IOException | RuntimeException ignored) {
            return new java.util.HashMap<>();
        }
        return out;
    }

    public static boolean writeGrants(java.nio.file.Path worldDir, Map<String, Integer> grants) {
        try {
            java.nio.file.Files.createDirectories(worldDir);
            JsonObject o = new JsonObject();
            for (Map.Entry<String, Integer> e : grants.entrySet()) {
                String u = uuid(e.getKey());
                int l = level(e.getValue() == null ? 0 : e.getValue());
                // This is the same filter readGrants applies, so what is written reads back
                // unchanged.
                if (u != null && l > 0) o.addProperty(u, l);
            }
            // Writing the temp file first leaves the existing file untouched until the content is
            // complete. Any IO failure returns false.
            java.nio.file.Path tmp = worldDir.resolve(FILE + ".tmp");
            java.nio.file.Files.writeString(tmp, o.toString(), java.nio.charset.StandardCharsets.UTF_8);
            java.nio.file.Files.move(tmp, worldDir.resolve(FILE),
                    java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (java.io.IOException e) {
            return false;
        }
    }
}
