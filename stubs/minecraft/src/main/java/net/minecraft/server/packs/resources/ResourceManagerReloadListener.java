// Stand-in of Minecraft's ResourceManagerReloadListener: a reload listener that runs on the game thread.
package net.minecraft.server.packs.resources;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

public interface ResourceManagerReloadListener extends PreparableReloadListener {
    void onResourceManagerReload(ResourceManager manager);

    @Override
    default CompletableFuture<Void> reload(ResourceManager manager, Executor background, Executor game) {
        return CompletableFuture.runAsync(() -> onResourceManagerReload(manager), game);
    }
}
