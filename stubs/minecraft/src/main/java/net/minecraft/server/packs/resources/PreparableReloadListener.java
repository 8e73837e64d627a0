// Stand-in of Minecraft's PreparableReloadListener: told when resources (re)load.
package net.minecraft.server.packs.resources;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

public interface PreparableReloadListener {
    CompletableFuture<Void> reload(ResourceManager manager, Executor background, Executor game);

    default String getName() {
        return getClass().getSimpleName();
    }
}
