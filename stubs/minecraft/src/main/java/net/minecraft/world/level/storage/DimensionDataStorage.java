// Stand-in of Minecraft's DimensionDataStorage: a world's SavedData by id, read from and written to data/<id>.dat (gzip NBT).
package net.minecraft.world.level.storage;

import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.SharedConstants;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.saveddata.SavedData;

import org.slf4j.Logger;

public class DimensionDataStorage {
    private static final Logger LOG = LogUtils.getLogger();
    private final Map<String, SavedData> cache = new ConcurrentHashMap<>();
    private final Path dataDir;
    private final HolderLookup.Provider registries;

    public DimensionDataStorage(Path dataDir, HolderLookup.Provider registries) {
        this.dataDir = dataDir;
        this.registries = registries;
    }

    /** The loaded instance, else the one in data/<id>.dat, else a new one. */
    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String id) {
        return (T) cache.computeIfAbsent(id, k -> {
            Path file = dataDir.resolve(id + ".dat");
            if (Files.exists(file)) {
                try {
                    CompoundTag root = NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap());
                    // The stored DataVersion is ignored and no data fixing runs, unlike Minecraft,
                    // which upgrades the tag first.
                    return factory.deserializer().apply(root.getCompound("data"), registries);
                } catch (IOException | RuntimeException e) {
                    LOG.error("Error loading saved data: {}", id, e);
                }
            }
            return factory.constructor().get();
        });
    }

    /** Writes every changed instance to its file. */
    public void save() {
        cache.forEach((id, d) -> {
            if (!d.isDirty()) return;
            CompoundTag root = new CompoundTag();
            root.put("data", d.save(new CompoundTag(), registries));
            root.putInt("DataVersion", SharedConstants.getCurrentVersion().getDataVersion().getVersion());
            try {
                Files.createDirectories(dataDir);
                Path tmp = dataDir.resolve(id + ".dat_new");
                NbtIo.writeCompressed(root, tmp);
                Files.move(tmp, dataDir.resolve(id + ".dat"), StandardCopyOption.REPLACE_EXISTING);
                d.setDirty(false);
            } catch (IOException e) {
                LOG.error("Could not save data {}", id, e);
            }
        });
    }
}
