// Stand-in of Minecraft's client main: an offline player, the mods loaded as NeoForge loads them, then the game loop.
package net.minecraft.client.main;

import com.mojang.logging.LogUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.User;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.locale.Language;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.neoforged.fml.ModLoader;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

import org.slf4j.Logger;

public final class Main {
    private static final Logger LOG = LogUtils.getLogger();

    private Main() {}

    public static void main(String[] args) {
        String gameDir = ".", name = "Player";
        // Only --gameDir and --username are read, and every other argument is ignored; Minecraft's
        // own Main parses many launcher options, such as the access token and the version.
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals("--gameDir")) gameDir = args[++i];
            else if (args[i].equals("--username")) name = args[++i];
        }
        Thread.currentThread().setName("Render thread");
        File dir = new File(gameDir).getAbsoluteFile();
        dir.mkdirs();
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        LOG.info("Setting user: {} ({})", name, uuid);
        Minecraft mc = new Minecraft(dir, new User(name, uuid, ""));
        try {
            ModLoader.loadMods();
            ModLoader.loadConfigs(ModConfig.Type.CLIENT, dir.toPath().resolve("config"));
            ModLoader.postModEvent(new RegisterPayloadHandlersEvent());
            ModLoader.postModEvent(new RegisterKeyMappingsEvent(mc.options));
            List<PreparableReloadListener> listeners = new ArrayList<>();
            ModLoader.postModEvent(new RegisterClientReloadListenersEvent(listeners));
            Language.load();
            for (PreparableReloadListener l : listeners)
                l.reload(mc.getResourceManager(), Runnable::run, Runnable::run).join();
        } catch (Exception e) {
            LOG.error("Mod loading failed", e);
            System.exit(1);
        }
        mc.setScreen(new TitleScreen());
        Console.start(mc);
        try {
            mc.run();
        } catch (RuntimeException | Error e) {
            LOG.error("The game crashed", e);
            System.exit(-1);
        }
        System.exit(0);
    }
}
