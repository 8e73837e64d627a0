package dev.quadafen.client.ui;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.systems.RenderSystem;

import dev.quadafen.Quadafen;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;

/**
 * The GUI atlas: one PNG with the chrome, and a rect index beside it
 * (atlas.json).
 */
public final class Atlas {

    public static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("quadafen", "textures/gui/atlas.png");
    private static final ResourceLocation JSON = ResourceLocation.fromNamespaceAndPath("quadafen", "textures/gui/atlas.json");
    /**
     * All UVs assume the atlas PNG is 256×256 pixels.
     */
    private static final int SIZE = 256;

    /** @param border nine-slice frame width; 0 = always stretched whole */
    public record Region(int x, int y, int w, int h, int border) {}

    /**
     * The map is replaced whole on reload, never edited in place.
     */
    private static Map<String, Region> regions = new HashMap<>();

    /** Reloads the region index whenever resources reload. */
    public static final ResourceManagerReloadListener RELOADER = rm -> {
        Map<String, Region> map = new HashMap<>();
        try (InputStreamReader reader = new InputStreamReader(rm.getResourceOrThrow(JSON).open(), StandardCharsets.UTF_8)) {
            JsonObject o = JsonParser.parseReader(reader).getAsJsonObject();
            for (Map.Entry<String, JsonElement> e : o.entrySet()) {
                // Each value is [x, y, w, h, border] in pixels of the atlas texture.
                JsonArray a = e.getValue().getAsJsonArray();
                map.put(e.getKey(), new Region(a.get(0).getAsInt(), a.get(1).getAsInt(),
                        a.get(2).getAsInt(), a.get(3).getAsInt(), a.get(4).getAsInt()));
            }
        } catch (Exception ex) {
            Quadafen.LOG.error("Quadafen: could not read the GUI atlas", ex);
        }
        // The map is published even after a read error and holds whatever entries were parsed
        // first. Names not in it draw nothing.
        regions = map;
    };

    private Atlas() {}

    public static Region region(String name) { return regions.get(name); }
    public static boolean has(String name) { return regions.containsKey(name); }

    /** The region's source width (0 = unknown name). */
    public static int width(String name) {
        Region r = regions.get(name);
        return r == null ? 0 : r.w();
    }

    /** The region's source height (0 = unknown name). */
    public static int height(String name) {
        Region r = regions.get(name);
        return r == null ? 0 : r.h();
    }

    /** Draws the region whole at its source size. */
    public static void draw(GuiGraphics g, String name, int x, int y) {
        Region r = regions.get(name);
        if (r == null) return;
        // Blend is enabled so the PNG's transparency shows.
        RenderSystem.enableBlend();
        g.blit(TEXTURE, x, y, r.w(), r.h(), r.x(), r.y(), r.w(), r.h(), SIZE, SIZE);
    }

    /** Draws the region whole at scale times its source size. */
    public static void drawScaled(GuiGraphics g, String name, int x, int y, int scale) {
        Region r = regions.get(name);
        if (r == null) return;
        RenderSystem.enableBlend();
        g.blit(TEXTURE, x, y, r.w() * scale, r.h() * scale, r.x(), r.y(), r.w(), r.h(), SIZE, SIZE);
    }

    /** Draws the region scaled to fill the target rect, nine-sliced when it has a border. */
    public static void draw(GuiGraphics g, String name, int x, int y, int w, int h) {
        Region r = regions.get(name);
        if (r == null || w <= 0 || h <= 0) return;
        RenderSystem.enableBlend();
        int b = r.border();
        // The slices need room for two borders. For example, border 4 needs at least an 8×8
        // target, and smaller targets get a plain stretch.
        if (b <= 0 || w < 2 * b || h < 2 * b) {
            // No border crop, or the target is too small to keep one
            g.blit(TEXTURE, x, y, w, h, r.x(), r.y(), r.w(), r.h(), SIZE, SIZE);
            return;
        }
        // 9-slice: corners verbatim, edges and center stretched
        int cw = r.w() - 2 * b;
        int ch = r.h() - 2 * b;
        int iw = w - 2 * b;
        int ih = h - 2 * b;
        int u0 = r.x();
        int u1 = r.x() + b;
        int u2 = r.x() + r.w() - b;
        int v0 = r.y();
        int v1 = r.y() + b;
        int v2 = r.y() + r.h() - b;
        g.blit(TEXTURE, x, y, b, b, u0, v0, b, b, SIZE, SIZE);
        g.blit(TEXTURE, x + w - b, y, b, b, u2, v0, b, b, SIZE, SIZE);
        g.blit(TEXTURE, x, y + h - b, b, b, u0, v2, b, b, SIZE, SIZE);
        g.blit(TEXTURE, x + w - b, y + h - b, b, b, u2, v2, b, b, SIZE, SIZE);
        // When w is exactly 2×border the center width is 0, and the edges are skipped.
        if (iw > 0) {
            g.blit(TEXTURE, x + b, y, iw, b, u1, v0, cw, b, SIZE, SIZE);
            g.blit(TEXTURE, x + b, y + h - b, iw, b, u1, v2, cw, b, SIZE, SIZE);
        }
        if (ih > 0) {
            g.blit(TEXTURE, x, y + b, b, ih, u0, v1, b, ch, SIZE, SIZE);
            g.blit(TEXTURE, x + w - b, y + b, b, ih, u2, v1, b, ch, SIZE, SIZE);
        }
        if (iw > 0 && ih > 0) {
            g.blit(TEXTURE, x + b, y + b, iw, ih, u1, v1, cw, ch, SIZE, SIZE);
        }
    }
}
