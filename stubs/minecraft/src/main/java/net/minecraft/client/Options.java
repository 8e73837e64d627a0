// Stand-in of Minecraft's Options: the options and key mappings the game and the mod use.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.lwjgl.glfw.GLFW;

public class Options {
    public final KeyMapping keyPlayerList = new KeyMapping("key.playerlist", InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_TAB, "key.categories.multiplayer");
    public final List<KeyMapping> keyMappings = new ArrayList<>(List.of(keyPlayerList));
    public boolean hideGui;
    public boolean joinedFirstServer;
    public boolean onboardAccessibility = true;
    private final OptionInstance<Integer> guiScale;
    private final File file;

    public Options(Minecraft mc, File gameDir) {
        this.file = new File(gameDir, "options.txt");
        this.guiScale = new OptionInstance<>(0, v -> {
            mc.getWindow().setGuiScale(v);
            mc.resizeDisplay();
        });
    }

    public OptionInstance<Integer> guiScale() {
        return guiScale;
    }

    /**
     * This stub always returns the fallback, while Minecraft returns the text background opacity
     * option unless the background is set for chat only.
     */
    public float getBackgroundOpacity(float fallback) {
        return fallback;
    }

    public void addKeyMapping(KeyMapping k) {
        keyMappings.add(k);
    }

    /** Writes the options this game keeps to options.txt. */
    public void save() {
        try {
            java.nio.file.Files.writeString(file.toPath(), "guiScale:" + guiScale.get()
                    + "\njoinedFirstServer:" + joinedFirstServer + "\nonboardAccessibility:" + onboardAccessibility + "\n");
        } catch (java.io.IOException e) {
            com.mojang.logging.LogUtils.getLogger().error("Failed to save options", e);
        }
    }
}
