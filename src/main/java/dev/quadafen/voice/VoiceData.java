/*
 * Keeps the world's voice settings and the set of server-muted player UUIDs as saved data on the
 * overworld, so both survive restarts. get loads the stored instance through load or creates a
 * fresh one; save writes the settings as a compound and the mutes as a list of UUID strings.
 * Changes go through set and mute, which mark the data dirty so the next world save writes them.
 */
package dev.quadafen.voice;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/** Persisted, server-authoritative voice state: the world's settings and server mutes. */
public final class VoiceData extends SavedData {
    private static final String ID = "quadafen_voice";

    /**
     * Starts as the default until load replaces it; volatile so a value swapped in by set is seen
     * by other threads without the lock.
     */
    volatile VoiceSettings settings = VoiceSettings.DEFAULT;
    final Set<UUID> muted = new HashSet<>();

    public static VoiceData get(MinecraftServer server) {
        return server.overworld().getDataStorage()
                .computeIfAbsent(new Factory<>(VoiceData::new, VoiceData::load), ID);
    }

    static VoiceData load(CompoundTag tag, HolderLookup.Provider registries) {
        VoiceData d = new VoiceData();
        d.settings = VoiceSettings.fromTag(tag.getCompound("settings"));
        for (Tag t : tag.getList("muted", Tag.TAG_STRING)) {
            try {
                // A string that isn't a valid UUID is dropped alone, so one bad entry doesn't lose
                // the rest.
                d.muted.add(UUID.fromString(t.getAsString()));
            } catch (IllegalArgumentException ignored) {
                // malformed entries are skipped
            }
        }
        return d;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.put("settings", settings.toTag());
        ListTag list = new ListTag();
        // Walks a snapshot taken under the lock, so a concurrent mute can't change the set
        // mid-loop.
        for (UUID u : mutedCopy()) {
            list.add(StringTag.valueOf(u.toString()));
        }
        tag.put("muted", list);
        return tag;
    }

    public VoiceSettings settings() {
        return settings;
    }

    void set(VoiceSettings s) {
        settings = s;
        setDirty();
    }

    synchronized boolean isMuted(UUID u) {
        return muted.contains(u);
    }

    synchronized Set<UUID> mutedCopy() {
        return Set.copyOf(muted);
    }

    synchronized void mute(UUID u, boolean on) {
        // add and remove report whether the set changed, so muting an already-muted player marks
        // nothing dirty.
        if (on ? muted.add(u) : muted.remove(u)) {
            setDirty();
        }
    }
}
