// Stand-in of Minecraft's WorldOpenFlows: creating and opening singleplayer worlds (plain until the integrated server lands).
package net.minecraft.client.gui.screens.worldselection;

import com.mojang.logging.LogUtils;

import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.levelgen.WorldDimensions;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.storage.LevelStorageSource;

import org.slf4j.Logger;

public class WorldOpenFlows {
    private static final Logger LOG = LogUtils.getLogger();
    private final Minecraft mc;
    private final LevelStorageSource source;

    public WorldOpenFlows(Minecraft mc, LevelStorageSource source) {
        this.mc = mc;
        this.source = source;
    }

    public void createFreshLevel(String id, LevelSettings settings, WorldOptions options,
                                 Function<RegistryAccess, WorldDimensions> dimensions, Screen parent) {
        LOG.warn("Worlds are not available in this game yet: cannot create {}", id);
        mc.setScreen(parent);
    }

    public void openWorld(String id, Runnable onFail) {
        LOG.warn("Worlds are not available in this game yet: cannot open {}", id);
        onFail.run();
    }
}
