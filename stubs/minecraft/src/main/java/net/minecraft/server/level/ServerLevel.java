// Stand-in of Minecraft's ServerLevel: a server-side dimension with its saved data.
package net.minecraft.server.level;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, DimensionDataStorage dataStorage) {
        super(dimension, false);
        this.server = server;
        this.dataStorage = dataStorage;
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    public DimensionDataStorage getDataStorage() {
        return dataStorage;
    }

    /** The world's saved data by id (vanilla keeps this type in world.level.storage; files come with worlds). */
    public static class DimensionDataStorage {
        private final java.util.Map<String, SavedData> byId = new java.util.concurrent.ConcurrentHashMap<>();

        @SuppressWarnings("unchecked")
        public <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String id) {
            return (T) byId.computeIfAbsent(id, k -> factory.constructor().get());
        }
    }
}
