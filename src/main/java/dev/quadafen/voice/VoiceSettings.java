/*
 * Immutable voice configuration whose compact constructor clamps the numeric fields, so every
 * instance is in range, including copies from the with-methods and values decoded from the network
 * or a tag. write and read handle the fields in the same fixed order: one boolean, four VarInts,
 * then four booleans. Changing that order on one side breaks decoding on the other. toTag stores
 * each field under a named key, and fromTag fills any missing key from DEFAULT.
 */
package dev.quadafen.voice;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;

/**
 * Voice configuration, sent over the network and saved as an NBT tag.
 */
public record VoiceSettings(
        boolean enabled,          // proximity voice master switch
        int range,                // audible range
        int near,                 // full-volume radius, clamped to range
        int walls,                // 0=through, 1=muffled, 2=blocked
        int wallLoss,             // 0-100: loss through walls
        boolean global,
        boolean teamRadio,
        boolean spectators,
        boolean broadcast) {

    public static final int WALLS_THROUGH = 0;
    public static final int WALLS_MUFFLED = 1;
    public static final int WALLS_BLOCKED = 2;

    /** Bounds applied to range. */
    public static final int RANGE_MIN = 4;
    public static final int RANGE_MAX = 128;

    /**
     * This also passes through the clamping constructor. Its values are already within bounds.
     */
    public static final VoiceSettings DEFAULT =
            new VoiceSettings(true, 48, 6, WALLS_BLOCKED, 35, false, true, true, true);

    /**
     * Range is clamped first, because near is then bounded by the clamped range. For example,
     * range 200 becomes 128 and range 2 becomes 4. With range 4, a near of 10 becomes 4, and a
     * near of -3 becomes 0. Walls 5 becomes 2, and wallLoss 150 becomes 100.
     */
    public VoiceSettings {
        range = Math.max(RANGE_MIN, Math.min(RANGE_MAX, range));
        near = Math.max(0, Math.min(range, near));
        walls = Math.max(WALLS_THROUGH, Math.min(WALLS_BLOCKED, walls));
        wallLoss = Math.max(0, Math.min(100, wallLoss));
    }

    public VoiceSettings withEnabled(boolean v) {
        return new VoiceSettings(v, range, near, walls, wallLoss, global, teamRadio, spectators, broadcast);
    }

    /**
     * Lowering the range also re-clamps near. With near 40, withRange(10) gives range 10 and near
     * 10.
     */
    public VoiceSettings withRange(int v) {
        return new VoiceSettings(enabled, v, near, walls, wallLoss, global, teamRadio, spectators, broadcast);
    }

    /**
     * A value above the current range is clamped. With range 48, withNear(60) yields near 48.
     */
    public VoiceSettings withNear(int v) {
        return new VoiceSettings(enabled, range, v, walls, wallLoss, global, teamRadio, spectators, broadcast);
    }

    public VoiceSettings withWalls(int v) {
        return new VoiceSettings(enabled, range, near, v, wallLoss, global, teamRadio, spectators, broadcast);
    }

    public VoiceSettings withWallLoss(int v) {
        return new VoiceSettings(enabled, range, near, walls, v, global, teamRadio, spectators, broadcast);
    }

    public VoiceSettings withGlobal(boolean v) {
        return new VoiceSettings(enabled, range, near, walls, wallLoss, v, teamRadio, spectators, broadcast);
    }

    public VoiceSettings withTeamRadio(boolean v) {
        return new VoiceSettings(enabled, range, near, walls, wallLoss, global, v, spectators, broadcast);
    }

    public VoiceSettings withSpectators(boolean v) {
        return new VoiceSettings(enabled, range, near, walls, wallLoss, global, teamRadio, v, broadcast);
    }

    public VoiceSettings withBroadcast(boolean v) {
        return new VoiceSettings(enabled, range, near, walls, wallLoss, global, teamRadio, spectators, v);
    }

    /**
     * The write order must match the argument order in read exactly.
     */
    public void write(FriendlyByteBuf b) {
        b.writeBoolean(enabled);
        b.writeVarInt(range);
        b.writeVarInt(near);
        b.writeVarInt(walls);
        b.writeVarInt(wallLoss);
        b.writeBoolean(global);
        b.writeBoolean(teamRadio);
        b.writeBoolean(spectators);
        b.writeBoolean(broadcast);
    }

    /**
     * Java evaluates arguments from left to right, so each read lines up with the write order.
     * Out-of-range values arriving from the buffer are clamped by the constructor.
     */
    public static VoiceSettings read(FriendlyByteBuf b) {
        return new VoiceSettings(b.readBoolean(), b.readVarInt(), b.readVarInt(),
                b.readVarInt(), b.readVarInt(), b.readBoolean(), b.readBoolean(),
                b.readBoolean(), b.readBoolean());
    }

    public CompoundTag toTag() {
        CompoundTag t = new CompoundTag();
        t.putBoolean("enabled", enabled);
        t.putInt("range", range);
        t.putInt("near", near);
        t.putInt("walls", walls);
        t.putInt("wallLoss", wallLoss);
        t.putBoolean("global", global);
        t.putBoolean("teamRadio", teamRadio);
        t.putBoolean("spectators", spectators);
        t.putBoolean("broadcast", broadcast);
        return t;
    }

    /**
     * Loads from a tag, tolerating an empty tag or missing keys (these fall
     * back to their defaults).
     */
    public static VoiceSettings fromTag(CompoundTag t) {
        // An empty tag returns the shared DEFAULT instance itself rather than a copy.
        if (t.isEmpty()) {
            return DEFAULT;
        }
        VoiceSettings d = DEFAULT;
        // For example, a tag holding only range 300 produces range 128 with every other field
        // taken from DEFAULT.
        return new VoiceSettings(
                t.contains("enabled") ? t.getBoolean("enabled") : d.enabled,
                t.contains("range") ? t.getInt("range") : d.range,
                t.contains("near") ? t.getInt("near") : d.near,
                t.contains("walls") ? t.getInt("walls") : d.walls,
                t.contains("wallLoss") ? t.getInt("wallLoss") : d.wallLoss,
                t.getBoolean("global"),
                t.contains("teamRadio") ? t.getBoolean("teamRadio") : d.teamRadio,
                t.contains("spectators") ? t.getBoolean("spectators") : d.spectators,
                t.contains("broadcast") ? t.getBoolean("broadcast") : d.broadcast);
    }
}
