package dev.quadafen.client;

import com.google.gson.JsonObject;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;

import dev.quadafen.Quadafen;
import dev.quadafen.client.ui.Atlas;
import dev.quadafen.common.Wire;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;

/**
 * The server-icon set: the 16 selectable pixel icons, drawn in the UI and embedded in an
 * exported world's {@code icon.png}.
 *
 * <p>Indices are the wire contract ({@code iconIdx}, 0-15, optional). Sources are 32x32 and
 * drawn through {@code blit(location, ..., 32,32, 32,32)}. The export doubles them to a
 * 64x64 icon.png.
 */
public final class ServerIcons {
    private ServerIcons() {
    }

    public static final int COUNT = 16;
    /** The source resolution AND the blit region size. */
    public static final int SIZE = 32;

    /**
     * Textures are loaded once and cached per index. Failed indices go into broken, so a failure
     * is logged once and never retried.
     */
    private static final ResourceLocation[] textures = new ResourceLocation[COUNT];
    private static final Set<Integer> broken = new HashSet<>();

    private static ResourceLocation source(int idx) {
        return ResourceLocation.fromNamespaceAndPath("quadafen",
                "textures/gui/server_icons/icon_" + String.format("%02d", idx) + ".png");
    }

    /** The record's {@code iconIdx}, or -1 (absent, or out of range). */
    public static int indexOf(JsonObject view) {
        if (view == null) return -1;
        int idx = Wire.num(view, "iconIdx", -1);
        // Example: iconIdx 16 or -2 both give -1, so draw() falls back to the default icon.
        return idx >= 0 && idx < COUNT ? idx : -1;
    }

    /**
     * The world's row icon: the chosen pixel icon, or the default server icon when none is
     * chosen or it cannot be loaded.
     */
    public static void draw(GuiGraphics g, JsonObject view, int x, int y, int size) {
        int idx = indexOf(view);
        if (idx >= 0 && drawIndex(g, idx, x, y, size)) return;
        drawDefault(g, x, y, size);
    }

    /** A specific icon by index (the picker cells); false if it cannot be loaded. */
    public static boolean drawIndex(GuiGraphics g, int idx, int x, int y, int size) {
        ResourceLocation rl = texture(idx);
        if (rl == null) return false;
        RenderSystem.enableBlend();
        // The full 32x32 source is stretched into a size x size square.
        g.blit(rl, x, y, size, size, 0, 0, SIZE, SIZE, SIZE, SIZE);
        return true;
    }

    /** Nothing chosen yet: the server stencil, centred at the largest whole integer scale
     * that fits. */
    public static void drawDefault(GuiGraphics g, int x, int y, int size) {
        String name = "icon_server";
        if (!Atlas.has(name)) return;
        // Example: size 40 gives scale 2, a 32-pixel stencil offset 4 on each side. Sizes below 16
        // keep scale 1 and overhang: size 12 gives offset -2.
        int scale = Math.max(1, size / 16);
        Atlas.drawScaled(g, name, x + (size - 16 * scale) / 2, y + (size - 16 * scale) / 2, scale);
    }

    /** One icon as its registered texture, loaded once, or null if absent or unreadable. */
    private static ResourceLocation texture(int idx) {
        if (idx < 0 || idx >= COUNT || broken.contains(idx)) return null;
        if (textures[idx] != null) return textures[idx];
        try (InputStream in = Minecraft.getInstance().getResourceManager()
                .getResourceOrThrow(source(idx)).open()) {
            NativeImage img = NativeImage.read(in);
            DynamicTexture tex = new DynamicTexture(img); // takes the image; freed with it
            ResourceLocation rl = ResourceLocation.fromNamespaceAndPath("quadafen", "server_icon/" + idx);
            Minecraft.getInstance().getTextureManager().register(rl, tex);
            tex.setFilter(false, false);
            return textures[idx] = rl;
        } catch (IOException | RuntimeException e) {
            Quadafen.LOG.warn("Quadafen: server icon {} could not be read", idx, e);
            broken.add(idx);
            return null;
        }
    }

    /**
     * The export seam: the chosen icon doubled to 64x64 nearest-neighbour, as PNG bytes;
     * null if no choice or unreadable (the export then ships without an icon).
     */
    public static byte[] pngFor(JsonObject view) {
        int idx = indexOf(view);
        if (idx < 0) return null;
        // Read straight from resources rather than the texture cache, so an index marked broken
        // for drawing is still tried here.
        try (InputStream in = Minecraft.getInstance().getResourceManager()
                .getResourceOrThrow(source(idx)).open()) {
            // A null result (no reader for the data) or an undersized source fails in getRGB. That
            // RuntimeException is caught below and the method returns null.
            BufferedImage src = ImageIO.read(in);
            int out = SIZE * 2;
            BufferedImage dst = new BufferedImage(out, out, BufferedImage.TYPE_INT_ARGB);
            for (int y = 0; y < out; y++) {
                // Each output pixel takes the source pixel at half its coordinates. Example: (5,7)
                // copies source (2,3), so every source pixel becomes a 2x2 block.
                for (int x = 0; x < out; x++) dst.setRGB(x, y, src.getRGB(x / 2, y / 2));
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            if (!ImageIO.write(dst, "png", bytes)) return null; // no PNG writer: ships icon-less
            return bytes.toByteArray();
        } catch (IOException | RuntimeException e) {
            Quadafen.LOG.warn("Quadafen: no icon for the exported world", e);
            return null;
        }
    }
}
