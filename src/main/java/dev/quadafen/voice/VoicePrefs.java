/*
 * Keeps one lazily loaded set of client voice preferences, read from and written to a JSON file in
 * the game directory's config folder using Gson. get() loads on its first call and returns that
 * same instance afterwards, so edits made through the setters stay only in memory until save() is
 * called. Loading repairs null collections and strings and turns any mode other than PUSH into
 * VOICE. A read failure is logged and yields defaults. Per-speaker volume and mute entries are
 * keyed by the speaker's UUID string.
 */
package dev.quadafen.voice;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import dev.quadafen.Quadafen;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;

/**
 * Per-player client voice preferences: devices, modes, mute/deafen, HUD,
 * and per-speaker volume/mute overrides. Persisted as JSON in config/.
 */
public final class VoicePrefs {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Null until the first get(), which fills it once; save() writes whatever this instance holds
     * at that moment.
     */
    private static VoicePrefs current;

    public boolean enabled = true;
    /** Saved input and output device names. */
    public String input = "";
    public String output = "";

    public int micVolume = 100;       // percent (input gain)
    public int speakerVolume = 100;   // percent

    /** VOICE = open-mic with threshold, PUSH = hold to talk. */
    public String mode = "VOICE";
    public int threshold = -42;       // voice-activation level
    public boolean stereo = true;

    public boolean micMuted;
    public boolean deafened;
    public boolean hud = true;

    /**
     * Holds only speakers whose volume differs from 100, because setVolume drops entries equal to
     * 100 and volumeOf treats a missing key as 100.
     */
    public Map<String, Integer> volumes = new HashMap<>(); // uuid -> percent
    public Set<String> muted = new HashSet<>();            // muted speaker uuids

    public static VoicePrefs get() {
        if (current == null) {
            current = load();
        }
        return current;
    }

    private static Path file() {
        return Minecraft.getInstance().gameDirectory.toPath().resolve("config")
                .resolve("quadafen-voice.json");
    }

    private static VoicePrefs load() {
        try {
            Path f = file();
            if (Files.exists(f)) {
                VoicePrefs p = GSON.fromJson(Files.readString(f, StandardCharsets.UTF_8),
                        VoicePrefs.class);
                // Gson returns null for an empty file. A JSON null for a field overwrites its
                // initializer, so the checks below restore usable values.
                if (p != null) {
                    if (p.volumes == null) p.volumes = new HashMap<>();
                    if (p.muted == null) p.muted = new HashSet<>();
                    if (p.input == null) p.input = "";
                    if (p.output == null) p.output = "";
                    // The comparison is case-sensitive, so "push" or an unknown value falls back
                    // to open-mic VOICE.
                    if (!"PUSH".equals(p.mode)) p.mode = "VOICE";
                    return p;
                }
            }
        } catch (Exception e) {
            Quadafen.LOG.warn("Quadafen: could not read voice settings", e);
        }
        // Reached when the file is absent, parses to null, or fails to read; these defaults are
        // not written to disk here.
        return new VoicePrefs();
    }

    public void save() {
        try {
            Path f = file();
            // Creates config/ when it is missing, so the first save succeeds on a fresh game
            // directory.
            Files.createDirectories(f.getParent());
            Files.writeString(f, GSON.toJson(this), StandardCharsets.UTF_8);
        } catch (Exception e) {
            Quadafen.LOG.warn("Quadafen: could not save voice settings", e);
        }
    }

    public boolean push() {
        return "PUSH".equals(mode);
    }

    public int volumeOf(UUID u) {
        return volumes.getOrDefault(u.toString(), 100);
    }

    /**
     * For example, setVolume(u, 150) stores 150, and a later setVolume(u, 100) removes the key.
     * Values are not clamped here.
     */
    public void setVolume(UUID u, int v) {
        if (v == 100) {
            volumes.remove(u.toString());
        } else {
            volumes.put(u.toString(), v);
        }
    }

    public boolean isMuted(UUID u) {
        return muted.contains(u.toString());
    }

    public void setMuted(UUID u, boolean on) {
        if (on) {
            muted.add(u.toString());
        } else {
            muted.remove(u.toString());
        }
    }
}
