// Stand-in of Minecraft's WorldOpenFlows: creating and opening singleplayer worlds, each on an integrated server in this JVM.
package net.minecraft.client.gui.screens.worldselection;

import com.mojang.authlib.GameProfile;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.GenericMessageScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MixinAccessors;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.levelgen.WorldDimensions;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.minecraft.world.level.storage.WorldData;

import org.slf4j.Logger;

public class WorldOpenFlows {
    private static final Logger LOG = LogUtils.getLogger();
    private final Minecraft mc;
    private final LevelStorageSource source;

    public WorldOpenFlows(Minecraft mc, LevelStorageSource source) {
        this.mc = mc;
        this.source = source;
    }

    /** Writes saves/<id>/level.dat for a new (empty) world and plays it; back to {@code parent} when that fails. */
    public void createFreshLevel(String id, LevelSettings settings, WorldOptions options,
                                 Function<RegistryAccess, WorldDimensions> dimensions, Screen parent) {
        LevelStorageSource.LevelStorageAccess access = null;
        try {
            access = source.createAccess(id);
            WorldData data = WorldData.create(settings, options, dimensions.apply(new RegistryAccess()));
            access.saveDataTag(data.createTag());
            play(access, data);
        } catch (IOException | RuntimeException e) {
            LOG.error("Failed to create world {}", id, e);
            close(access);
            mc.setScreen(parent);
        }
    }

    /** Plays saves/<id>; {@code onFail} runs when it is missing, unreadable or open elsewhere. */
    public void openWorld(String id, Runnable onFail) {
        LevelStorageSource.LevelStorageAccess access = null;
        try {
            // The world loads at once, unlike Minecraft, which may first ask about a backup, an
            // older version or experimental settings.
            if (!source.levelExists(id)) throw new IOException("no world " + id);
            access = source.createAccess(id);
            CompoundTag tag = access.getDataTag();
            if (tag == null) throw new IOException("no level.dat in " + id);
            play(access, new WorldData(tag));
        } catch (IOException | RuntimeException e) {
            LOG.error("Failed to load world {}", id, e);
            close(access);
            onFail.run();
        }
    }

    private void play(LevelStorageSource.LevelStorageAccess access, WorldData data) throws IOException {
        if (mc.level != null) {
            mc.level.disconnect();
            mc.disconnect(new GenericMessageScreen(Component.translatable("menu.savingLevel")));
        }
        LOG.info("Opening world {} ({})", access.getLevelId(), data.getLevelName());
        mc.setScreen(new GenericMessageScreen(Component.translatable("connect.joining")));
        GameProfile owner = new GameProfile(mc.getUser().getProfileId(), mc.getUser().getName());
        mc.doWorldLoad(MixinAccessors.create(IntegratedServer.class,
                new Class<?>[] {LevelStorageSource.LevelStorageAccess.class, WorldData.class, GameProfile.class}, access, data, owner));
    }

    private static void close(LevelStorageSource.LevelStorageAccess access) {
        if (access == null) return;
        try {
            access.close();
        } catch (IOException e) {
            LOG.warn("Failed to unlock {}", access.getLevelId(), e);
        }
    }
}
