package dev.quadafen.client.ui;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.yggdrasil.ProfileResult;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.PlayerFaceRenderer;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.client.resources.PlayerSkin;
import net.neoforged.fml.loading.FMLEnvironment;

/**
 * Player heads, drawn from the skin the player actually wears.
 *
 * <p>Skins are cached per UUID only once they have loaded; until then the default skin is shown
 * and is never cached.
 */
public final class Heads {
    /**
     * Holds only skins that finished loading.
     */
    private static final Map<String, PlayerSkin> SKINS = new ConcurrentHashMap<>();
    /**
     * Entries are never removed, so each UUID is fetched at most once per session, even if the
     * fetch failed.
     */
    private static final Set<String> FETCHING = ConcurrentHashMap.newKeySet();

    private Heads() {
    }

    /**
     * The skin to draw for this player. Until it has been fetched this is the default skin, and the
     * default is never cached: the real one arrives on a later frame and is picked up then.
     */
    public static PlayerSkin skin(String uuid, String name) {
        PlayerSkin s = SKINS.get(uuid);
        if (s != null) return s;

        UUID id;
        try {
            id = UUID.fromString(uuid);
        } catch (IllegalArgumentException e) {
            // A malformed UUID gets a default skin and no fetch.
            return DefaultPlayerSkin.get(new UUID(0, 0));
        }
        // Fetching is a network call, so it runs once per player and off the render thread.
        if (FMLEnvironment.production && FETCHING.add(uuid)) {
            Thread t = new Thread(() -> {
                Minecraft mc = Minecraft.getInstance();
                try {
                    ProfileResult r = mc.getMinecraftSessionService().fetchProfile(id, false);
                    // If no profile comes back, fall back to one holding just the id and name.
                    GameProfile profile = r != null ? r.profile() : new GameProfile(id, name);
                    // The skin is cached when the asynchronous load completes. Later calls then
                    // return it.
                    mc.getSkinManager().getOrLoad(profile).thenAccept(loaded -> SKINS.put(uuid, loaded));
                } catch (Exception ignored) {
                    // No skin; the default one stays.
                }
            }, "quadafen-skin");
            // A daemon thread does not keep the game running on exit.
            t.setDaemon(true);
            t.start();
        }
        // The default is derived from the UUID, so a player gets the same default skin on every
        // frame.
        return DefaultPlayerSkin.get(id);
    }

    /** Draws a player's face at 16 pixels inside a head frame. */
    public static void draw(GuiGraphics g, String uuid, String name, int x, int y) {
        // The frame is drawn 2 pixels outside the 16-pixel face.
        Atlas.draw(g, "head_frame", x - 2, y - 2);
        PlayerFaceRenderer.draw(g, skin(uuid, name), x, y, 16);
    }
}
