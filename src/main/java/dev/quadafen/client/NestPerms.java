package dev.quadafen.client;

import com.mojang.authlib.GameProfile;

import dev.quadafen.Quadafen;
import dev.quadafen.common.perm.OpsPlan;
import dev.quadafen.names.Names;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.ServerOpList;
import net.minecraft.server.players.ServerOpListEntry;
import net.minecraft.world.level.storage.LevelResource;

/**
 * The operators of the world this client's integrated server is hosting,
 * written into that server's own ops list.
 */
public final class NestPerms {
    private NestPerms() {}

    /** A standing plan: the server it applies to and the level of each player.
     *  Held as a value because applying it is asynchronous. */
    private record Plan(MinecraftServer server, Map<UUID, Integer> levels, boolean vanillaHost) {}
    /**
     * Read once into a local by each method, so one call sees a single plan.
     */
    private static volatile Plan plan;

    /** The level the plan gives a player on its server: the planned level, or 0.
     *  -1 where the plan has no say: no plan, another server, no profile, or
     *  the owner of an ordinary world. */
    public static int levelFor(MinecraftServer s, GameProfile p) {
        var mp = plan;
        // Matched by server identity, so a plan never applies to a later server.
        if (mp == null || mp.server != s || p == null) return -1;
        var l = mp.levels.get(p.getId());
        if (l != null) return l;
        // vanillaHost is set for ordinary worlds, where the game's own owner rules decide.
        if (mp.vanillaHost && s.isSingleplayerOwner(p)) return -1;
        return 0;
    }

    /** The planned level for a player id; 0 without a plan or entry. */
    public static int levelOf(UUID id) {
        var mp = plan;
        if (mp == null) return 0;
        var l = mp.levels.get(id);
        return l == null ? 0 : l;
    }

    public static boolean active() { return plan != null; }

    /** Rebuild the plan from the current hosting state and apply it. Does
     *  nothing unless this client hosts its integrated server. */
    public static void recompute() {
        var mc = Minecraft.getInstance();
        IntegratedServer s = mc.getSingleplayerServer();
        var ng = NgClient.get();
        if (s == null || !ng.hosting.active()) return;
        // An ordinary world has no Nest behind it: its plan comes from cheats and grants.
        boolean ordinary = ng.hosting.nestId == null;
        Map<String, Integer> levels;
        if (ordinary) {
            var me = mc.player == null ? null : mc.player.getUUID().toString();
            levels = OpsPlan.ordinary(ng.hosting.cheats(), me, ng.hosting.grants());
        } else {
            levels = OpsPlan.server(ng.nest.ownerUuid(), ng.nest.opLevels());
        }
        var m = new HashMap<UUID, Integer>();
        for (var en : levels.entrySet()) {
            // Entries whose key is not a UUID are skipped.
            try { m.put(UUID.fromString(en.getKey()), en.getValue()); }
            catch (IllegalArgumentException ignored) {}
        }
        // The map is copied immutably, so it can be shared across threads.
        plan = new Plan(s, Map.copyOf(m), ordinary);
        Quadafen.LOG.info("Quadafen: operators of this world: {}", levels);
        apply(s);
    }

    /** Drop the plan, empty the ops list it wrote, and resend every player's level. */
    public static void clear() {
        var p = plan;
        // Cleared first, so every caller sees no plan from here on, even if the server has
        // stopped.
        plan = null;
        if (p == null) return;
        var s = p.server;
        if (s.isStopped()) return;
        try {
            // Runs on the server thread, where the player list is changed.
            s.execute(() -> {
                emptyOpList(s);
                // Iterates over a copy, since sending may change the player list.
                for (var sp : List.copyOf(s.getPlayerList().getPlayers()))
                    s.getPlayerList().sendPlayerPermissionLevel(sp);
            });
        } catch (RuntimeException ignored) {}
    }

    /** Give a joining player their planned level on the planned server. */
    public static void onJoin(ServerPlayer p) {
        var mp = plan;
        if (mp == null || p.server != mp.server) return;
        int l = mp.levels.getOrDefault(p.getUUID(), 0);
        ServerOpList ops = mp.server.getPlayerList().getOps();
        // The owner is never added, and an existing entry is kept as it is.
        if (l > 0 && !mp.server.isSingleplayerOwner(p.getGameProfile()) && ops.get(p.getGameProfile()) == null)
            ops.add(new ServerOpListEntry(p.getGameProfile(), l, false));
        // Sent even when nothing was added, so the client always gets its current level.
        mp.server.getPlayerList().sendPlayerPermissionLevel(p);
    }

    /** Completes once the latest plan has been written into the server. */
    private static volatile CompletableFuture<Void> applied = CompletableFuture.completedFuture(null);
    public static CompletableFuture<Void> whenApplied() { return applied; }

    private static void apply(MinecraftServer s) {
        var mp = plan;
        if (mp == null) return;
        var done = new CompletableFuture<Void>();
        // Replaced before scheduling, so whenApplied always refers to the latest plan.
        applied = done;
        // Completed even when rewrite throws or the server refuses the task, so no waiter hangs.
        try { s.execute(() -> { try { rewrite(s); } finally { done.complete(null); } }); }
        catch (RuntimeException e) { done.complete(null); }
    }

    private static void rewrite(MinecraftServer s) {
        var mp = plan;
        if (mp == null || mp.server != s) return; // the plan changed meanwhile
        try {
            emptyOpList(s);
            for (var sp : s.getPlayerList().getPlayers()) {
                int l = mp.levels.getOrDefault(sp.getUUID(), 0);
                // The singleplayer owner is left out of the ops list.
                if (l > 0 && !s.isSingleplayerOwner(sp.getGameProfile()))
                    s.getPlayerList().getOps().add(new ServerOpListEntry(sp.getGameProfile(), l, false));
            }
            for (var sp : List.copyOf(s.getPlayerList().getPlayers())) {
                s.getPlayerList().sendPlayerPermissionLevel(sp);
                Names.sync(sp);
            }
        } catch (RuntimeException e) {
            Quadafen.LOG.warn("Quadafen: could not update the operators", e);
        }
    }

    private static void emptyOpList(MinecraftServer s) {
        var ops = s.getPlayerList().getOps();
        // Copied first, since entries are removed while iterating.
        for (var e : new ArrayList<>(ops.getEntries()))
            ops.remove(e);
    }

    /** The root folder of the server's world, absolute and normalised. */
    static Path worldDir(MinecraftServer s) {
        return s.getWorldPath(LevelResource.ROOT).toAbsolutePath().normalize();
    }
}
