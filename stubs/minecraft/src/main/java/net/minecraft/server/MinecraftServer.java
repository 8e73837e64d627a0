// Stand-in of Minecraft's MinecraftServer: a world's server on its own thread at 20 ticks: players, task queue, saves, stop.
package net.minecraft.server;

import com.mojang.authlib.GameProfile;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerConnectionListener;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.minecraft.world.level.storage.WorldData;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;

public abstract class MinecraftServer {
    private static final Logger LOG = LogUtils.getLogger();
    private static final long TICK_NANOS = 50_000_000L;
    protected final LevelStorageSource.LevelStorageAccess storage;
    protected final WorldData worldData;
    protected final PlayerList playerList;
    protected final ServerLevel overworld;
    private final GameProfileCache profileCache = new GameProfileCache();
    private final ServerConnectionListener connection = new ServerConnectionListener(this);
    private final BlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();
    private final Thread thread;
    private volatile boolean running = true;
    private volatile boolean stopped;
    private boolean accepting = true;

    protected MinecraftServer(LevelStorageSource.LevelStorageAccess storage, WorldData worldData, int maxPlayers) {
        this.storage = storage;
        this.worldData = worldData;
        this.overworld = new ServerLevel(this, Level.OVERWORLD,
                new DimensionDataStorage(storage.getLevelPath(LevelResource.DATA_DIR), new RegistryAccess()));
        this.playerList = MixinAccessors.create(PlayerList.class, new Class<?>[] {MinecraftServer.class, int.class}, this, maxPlayers);
        this.thread = new Thread(this::runServer, "Server thread");
    }

    public void start() {
        thread.start();
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public ServerConnectionListener getConnection() {
        return connection;
    }

    public ServerLevel overworld() {
        return overworld;
    }

    public Path getWorldPath(LevelResource resource) {
        return storage.getLevelPath(resource);
    }

    public WorldData getWorldData() {
        return worldData;
    }

    public GameProfileCache getProfileCache() {
        return profileCache;
    }

    public abstract boolean isSingleplayerOwner(GameProfile profile);

    /** The game mode every joining player gets, or null to keep their saved one. */
    public GameType getForcedGameType() {
        return null;
    }

    public GameType getDefaultGameType() {
        return worldData.getGameType();
    }

    /** An operator's listed level; the owner 4; anyone 4 while commands are on for all; else 0. */
    public int getProfilePermissions(GameProfile profile) {
        if (!playerList.isOp(profile)) return 0;
        var op = playerList.getOps().get(profile);
        if (op != null) return op.getLevel();
        if (isSingleplayerOwner(profile)) return 4;
        // Minecraft takes this branch only in singleplayer and otherwise returns the server's
        // operator-user permission level.
        return playerList.isAllowCommandsForAllPlayers() ? 4 : 0;
    }

    private boolean isSameThread() {
        return Thread.currentThread() == thread;
    }

    public boolean isStopped() {
        return stopped;
    }

    /** Runs the task now on the server thread, else queues it there; refused once the server has stopped. */
    public void execute(Runnable task) {
        if (isSameThread()) {
            task.run();
            return;
        }
        synchronized (tasks) {
            // Once Minecraft's server has stopped, an off-thread task runs at once on the calling
            // thread instead of being refused.
            if (!accepting) throw new RejectedExecutionException("server stopped");
            tasks.add(task);
        }
    }

    /** Stops the server (players kicked, world saved); with {@code wait}, returns once it has stopped. */
    public void halt(boolean wait) {
        running = false;
        if (wait && !isSameThread()) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private void runServer() {
        long next = System.nanoTime();
        try {
            while (running) {
                long wait = next - System.nanoTime();
                if (wait > 0) {
                    Runnable r = tasks.poll(wait, TimeUnit.NANOSECONDS);
                    if (r != null) runTask(r);
                    continue;
                }
                next += TICK_NANOS;
                if (System.nanoTime() - next > 20 * TICK_NANOS) next = System.nanoTime() + TICK_NANOS;
                for (Runnable r; (r = tasks.poll()) != null; ) runTask(r);
                // No world, entity or player ticking happens between these two events here, unlike
                // Minecraft's tick.
                NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(this));
                NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
            }
        } catch (InterruptedException e) {
            LOG.warn("Server thread interrupted");
        } catch (RuntimeException | Error e) {
            LOG.error("Encountered an unexpected exception", e);
        } finally {
            stopServer();
        }
    }

    private void runTask(Runnable r) {
        try {
            r.run();
        } catch (RuntimeException e) {
            LOG.error("Error executing task on Server thread", e);
        }
    }

    private void stopServer() {
        LOG.info("Stopping server");
        onStopping();
        connection.stop();
        saveEverything(false, true, true);
        for (ServerPlayer p : List.copyOf(playerList.getPlayers())) {
            p.connection.disconnect(Component.translatable("multiplayer.disconnect.server_shutdown"));
            playerList.remove(p);
        }
        overworld.getDataStorage().save();
        synchronized (tasks) {
            accepting = false;
        }
        for (Runnable r; (r = tasks.poll()) != null; ) runTask(r);
        try {
            storage.close();
        } catch (IOException e) {
            LOG.warn("Failed to unlock level {}", storage.getLevelId(), e);
        }
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(this));
        stopped = true;
    }

    /** Closes the server's own other listeners, before players are kicked. */
    protected void onStopping() {}

    /** Writes the players, level.dat (the owner's player in it too) and the saved data. */
    public synchronized boolean saveEverything(boolean suppressLog, boolean flush, boolean force) {
        // flush and force are ignored here, where Minecraft passes them on to the chunk saves of
        // its levels.
        if (!suppressLog) LOG.info("Saving the world {}", storage.getLevelId());
        playerList.saveAll();
        try {
            storage.saveDataTag(worldData.createTag());
        } catch (IOException e) {
            LOG.error("Failed to save level.dat of {}", storage.getLevelId(), e);
            return false;
        }
        overworld.getDataStorage().save();
        return true;
    }

    public boolean isPublished() {
        // Fixed false here, where Minecraft's is abstract and a dedicated or published server
        // reports true.
        return false;
    }

    public int getPort() {
        return -1;
    }

    /** Logins are offline here (the joiner's name and UUID are taken as given) either way. */
    public void setUsesAuthentication(boolean b) {}
}
