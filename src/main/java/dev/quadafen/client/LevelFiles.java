package dev.quadafen.client;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;

/** Edits to a world's files for use as a Nest. */
public final class LevelFiles {
    private LevelFiles() {}

    /** Remove the player save from level.dat and set the world's LevelName.
     *
     *  Does nothing when level.dat is missing or already matches. Writes go
     *  to a temporary file that then replaces level.dat. Throws when reading
     *  or writing fails. */
    public static void neutralize(Path folder, String name) throws IOException {
        var dat = folder.resolve("level.dat");
        if (!Files.exists(dat)) return;
        // No size limit is placed on reading level.dat.
        CompoundTag root = NbtIo.readCompressed(dat, NbtAccounter.unlimitedHeap());
        CompoundTag data = root.getCompound("Data");
        boolean changed = false;
        // The player save is dropped so that no joining player takes on the saved player's data.
        if (data.contains("Player")) { data.remove("Player"); changed = true; }
        if (name != null && !name.equals(data.getString("LevelName"))) {
            data.putString("LevelName", name); changed = true;
        }
        if (!changed) return;
        root.put("Data", data);
        // The temporary file sits in the same folder. A failed write leaves level.dat untouched,
        // and the move then replaces it.
        var tmp = folder.resolve("level.dat.quadafen");
        NbtIo.writeCompressed(root, tmp);
        Files.move(tmp, dat, StandardCopyOption.REPLACE_EXISTING);
    }

    /** The world folder name for a Nest: "quadafen-" plus the id, with every
     *  character outside [A-Za-z0-9_-] replaced by '_'. */
    public static String levelId(String nestId) {
        // For example, "a.b/c" becomes "quadafen-a_b_c".
        return "quadafen-" + nestId.replaceAll("[^A-Za-z0-9_-]", "_");
    }

    /** The Nest identity file kept inside a Nest's world folder, or null when
     *  it is missing or unreadable. */
    public static JsonObject marker(Path folder) {
        try {
            var f = folder.resolve("quadafen-nest.json");
            if (!Files.exists(f)) return null;
            // JSON that is not an object also yields null.
            return JsonParser.parseString(Files.readString(f, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (Exception ignored) { return null; }
    }

    /**
     * Creates the folder and overwrites any existing marker. Write failures are ignored.
     */
    public static void writeMarker(Path folder, String id, String name, int version, boolean dirty) {
        try {
            var o = new JsonObject();
            o.addProperty("id", id); o.addProperty("name", name);
            o.addProperty("version", version); o.addProperty("dirty", dirty);
            Files.createDirectories(folder);
            Files.writeString(folder.resolve("quadafen-nest.json"), o.toString(), StandardCharsets.UTF_8);
        } catch (IOException ignored) {}
    }
}
