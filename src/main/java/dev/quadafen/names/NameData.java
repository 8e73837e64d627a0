package dev.quadafen.names;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Persisted, server-side table of UUID → {@link NameStyle} — the source of truth for
 * name customisation. Stored in the overworld's saved data under {@code "quadafen_names"}.
 *
 * <p>{@link Names} reads it to stamp the styled display name onto the live
 * {@link net.minecraft.world.entity.player.Player} and syncs it to clients.
 */
public final class NameData extends SavedData {

    private static final String ID = "quadafen_names";

    final Map<UUID, NameStyle> styles = new HashMap<>();

    public static NameData get(MinecraftServer server) {
        // Always the overworld's storage, so every dimension shares one table. The first call
        // builds an empty table, and later calls return the loaded instance.
        return server.overworld().getDataStorage()
                .computeIfAbsent(new SavedData.Factory<>(NameData::new, NameData::load), ID);
    }

    static NameData load(CompoundTag tag, HolderLookup.Provider registries) {
        NameData d = new NameData();
        CompoundTag all = tag.getCompound("styles");
        for (String key : all.getAllKeys()) {
            try {
                NameStyle s = NameStyle.fromTag(all.getCompound(key));
                // Empty styles are dropped here as in set(), so the map never holds an entry that
                // imposes nothing. A key that is not a UUID throws IllegalArgumentException from
                // fromString.
                if (!s.isEmpty()) d.styles.put(UUID.fromString(key), s);
            } catch (IllegalArgumentException ignored) {
                // A corrupt or hand-edited entry must not keep the world from loading.
            }
        }
        return d;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        CompoundTag all = new CompoundTag();
        styles.forEach((u, s) -> all.put(u.toString(), s.toTag()));
        tag.put("styles", all);
        return tag;
    }

    public NameStyle of(UUID id) {
        return styles.getOrDefault(id, NameStyle.EMPTY);
    }

    /** Stores {@code style}, or clears the entry when it is fully empty. */
    void set(UUID id, NameStyle style) {
        if (style.isEmpty()) styles.remove(id);
        else styles.put(id, style);
        // Without setDirty the change lives only in memory, and save() is never called for it.
        setDirty();
    }
}
