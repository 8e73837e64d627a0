// Stand-in of Minecraft's LevelStorageSource: the worlds under <gameDir>/saves, each with a gzip NBT level.dat.
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.GameType;

public class LevelStorageSource {
    // Worlds this JVM holds open; probing their lock with another channel could drop the held lock.
    private static final Set<Path> HELD = ConcurrentHashMap.newKeySet();
    private final Path baseDir;

    public LevelStorageSource(Path baseDir) {
        this.baseDir = baseDir;
    }

    public Path getBaseDir() {
        return baseDir;
    }

    public LevelCandidates findLevelCandidates() throws LevelStorageException {
        try {
            Files.createDirectories(baseDir);
            try (Stream<Path> dirs = Files.list(baseDir)) {
                // Only folders with level.dat count here; Minecraft's also takes those with just
                // level.dat_old.
                return new LevelCandidates(dirs.filter(d -> Files.isRegularFile(d.resolve("level.dat"))).sorted().toList());
            }
        } catch (IOException e) {
            throw new LevelStorageException("Failed to list " + baseDir, e);
        }
    }

    /** Reads every candidate's level.dat off the calling thread; newest first. */
    public CompletableFuture<List<LevelSummary>> loadLevelSummaries(LevelCandidates candidates) {
        // Runs on the common fork-join pool here, not Minecraft's background executor.
        return CompletableFuture.supplyAsync(() -> {
            List<LevelSummary> out = new ArrayList<>();
            for (Path dir : candidates.levels()) out.add(summary(dir));
            Collections.sort(out);
            return out;
        });
    }

    public boolean levelExists(String id) {
        return Files.isRegularFile(baseDir.resolve(id).resolve("level.dat"));
    }

    /** Opens (creating if needed) the world folder and holds its session.lock until closed. */
    public LevelStorageAccess createAccess(String id) throws IOException {
        return new LevelStorageAccess(id);
    }

    static LevelSummary summary(Path dir) {
        String id = dir.getFileName().toString();
        boolean locked = isLocked(dir);
        try {
            CompoundTag data = NbtIo.readCompressed(dir.resolve("level.dat"), NbtAccounter.unlimitedHeap()).getCompound("Data");
            return new LevelSummary(id, data.getString("LevelName"), data.getLong("LastPlayed"),
                    GameType.byId(data.getInt("GameType")), data.getBoolean("allowCommands"),
                    data.getCompound("Version").getString("Name"), locked, false);
        } catch (IOException | RuntimeException e) {
            return new LevelSummary(id, id, 0, GameType.SURVIVAL, false, "", locked, true);
        }
    }

    private static boolean isLocked(Path dir) {
        Path lock = dir.resolve("session.lock");
        if (HELD.contains(dir.toAbsolutePath().normalize())) return true;
        if (!Files.exists(lock)) return false;
        try (FileChannel ch = FileChannel.open(lock, StandardOpenOption.WRITE)) {
            FileLock l = ch.tryLock();
            if (l == null) return true;
            l.release();
            return false;
        } catch (OverlappingFileLockException e) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public record LevelCandidates(List<Path> levels) {
        public boolean isEmpty() { return levels.isEmpty(); }
    }

    public class LevelStorageAccess implements AutoCloseable {
        private final String levelId;
        private final Path levelDir;
        private final FileChannel lockChannel;
        private final FileLock lock;

        LevelStorageAccess(String levelId) throws IOException {
            this.levelId = levelId;
            this.levelDir = baseDir.resolve(levelId);
            Files.createDirectories(levelDir);
            lockChannel = FileChannel.open(levelDir.resolve("session.lock"), StandardOpenOption.CREATE, StandardOpenOption.WRITE);
            FileLock l;
            try {
                l = lockChannel.tryLock();
            } catch (OverlappingFileLockException e) {
                l = null;
            }
            if (l == null) {
                lockChannel.close();
                throw new IOException(levelDir + ": the world is open elsewhere");
            }
            lock = l;
            HELD.add(levelDir.toAbsolutePath().normalize());
        }

        public String getLevelId() { return levelId; }

        public Path getLevelPath(LevelResource resource) { return levelDir.resolve(resource.getId()).normalize(); }

        /** The "Data" compound of level.dat, or null when there is none. */
        public CompoundTag getDataTag() throws IOException {
            Path dat = getLevelPath(LevelResource.LEVEL_DATA_FILE);
            if (!Files.exists(dat)) return null;
            return NbtIo.readCompressed(dat, NbtAccounter.unlimitedHeap()).getCompound("Data");
        }

        /** Writes level.dat with the given Data (LastPlayed set to now), keeping the previous file as level.dat_old. */
        public void saveDataTag(CompoundTag data) throws IOException {
            data.putLong("LastPlayed", System.currentTimeMillis());
            CompoundTag root = new CompoundTag();
            root.put("Data", data);
            Path dat = getLevelPath(LevelResource.LEVEL_DATA_FILE);
            Path tmp = levelDir.resolve("level.dat_new");
            NbtIo.writeCompressed(root, tmp);
            if (Files.exists(dat)) Files.copy(dat, levelDir.resolve("level.dat_old"), StandardCopyOption.REPLACE_EXISTING);
            Files.move(tmp, dat, StandardCopyOption.REPLACE_EXISTING);
        }

        public LevelSummary getSummary() { return summary(levelDir); }

        @Override
        public void close() throws IOException {
            if (!lockChannel.isOpen()) return;
            HELD.remove(levelDir.toAbsolutePath().normalize());
            lock.release();
            lockChannel.close();
        }
    }
}
