// Stand-in of Minecraft's WorldData (PrimaryLevelData): level.dat's Data compound; keys it does not know are kept as read.
package net.minecraft.world.level.storage;

import net.minecraft.SharedConstants;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.levelgen.WorldDimensions;
import net.minecraft.world.level.levelgen.WorldOptions;

/**
 * A plain class around the raw Data compound, where Minecraft's WorldData is an interface
 * implemented by PrimaryLevelData.
 */
public class WorldData {
    private final CompoundTag data;

    public WorldData(CompoundTag data) {
        this.data = data;
    }

    /** A new world's data: its settings, seed and preset, spawn at 0 64 0. */
    public static WorldData create(LevelSettings settings, WorldOptions options, WorldDimensions dimensions) {
        CompoundTag d = new CompoundTag();
        d.putString("LevelName", settings.levelName());
        d.putInt("GameType", settings.gameType().getId());
        d.putBoolean("hardcore", settings.hardcore());
        d.putByte("Difficulty", (byte) settings.difficulty().ordinal());
        d.putBoolean("allowCommands", settings.allowCommands());
        d.putInt("SpawnX", 0);
        d.putInt("SpawnY", 64);
        d.putInt("SpawnZ", 0);
        CompoundTag gen = new CompoundTag();
        gen.putLong("seed", options.seed());
        gen.putBoolean("generate_features", options.generateStructures());
        gen.putBoolean("bonus_chest", options.generateBonusChest());
        if (dimensions != null && dimensions.preset() != null) gen.putString("preset", dimensions.preset().location().toString());
        d.put("WorldGenSettings", gen);
        return new WorldData(d);
    }

    public synchronized String getLevelName() { return data.getString("LevelName"); }

    public synchronized boolean isAllowCommands() { return data.getBoolean("allowCommands"); }

    public synchronized GameType getGameType() { return GameType.byId(data.getInt("GameType")); }

    public synchronized double[] getSpawn() {
        return new double[] {data.getInt("SpawnX") + 0.5, data.getInt("SpawnY"), data.getInt("SpawnZ") + 0.5};
    }

    /** The owner's player as level.dat last held it, or null. */
    public synchronized CompoundTag getLoadedPlayerTag() {
        return data.contains("Player") ? data.getCompound("Player") : null;
    }

    /** Keeps the owner's player for the next level.dat. */
    public synchronized void setPlayerTag(CompoundTag player) {
        data.put("Player", player);
    }

    /** The Data compound to write now, with this game's version. */
    public synchronized CompoundTag createTag() {
        data.putInt("DataVersion", SharedConstants.getCurrentVersion().getDataVersion().getVersion());
        data.putInt("version", 19133);
        CompoundTag v = new CompoundTag();
        v.putInt("Id", SharedConstants.getCurrentVersion().getDataVersion().getVersion());
        v.putString("Name", SharedConstants.getCurrentVersion().getName());
        v.putString("Series", "main");
        v.putBoolean("Snapshot", false);
        data.put("Version", v);
        CompoundTag copy = new CompoundTag();
        for (String k : data.getAllKeys()) copy.put(k, data.get(k));
        return copy;
    }
}
