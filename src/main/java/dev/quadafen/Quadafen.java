/*
 * Mod entry point that the loader builds with the mod event bus. Names and Voice are set up on
 * every side, while the client config file and client setup are registered only on the client.
 */
package dev.quadafen;

import com.mojang.logging.LogUtils;

import dev.quadafen.client.ClientSetup;
import dev.quadafen.names.Names;
import dev.quadafen.voice.Voice;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.FMLEnvironment;

import org.slf4j.Logger;

/**
 * Entry point. The client config and client setup are only registered on the
 * client.
 */
@Mod(Quadafen.MODID)
public final class Quadafen {

    public static final String MODID = "quadafen";
    public static final Logger LOG = LogUtils.getLogger();

    public Quadafen(IEventBus modBus, ModContainer container) {
        Names.init(modBus);
        Voice.init(modBus);
        if (FMLEnvironment.dist == Dist.CLIENT) {
            // The NgConfig values read from this quadafen-client.toml file, so they are backed
            // only on the client.
            container.registerConfig(ModConfig.Type.CLIENT, NgConfig.SPEC, "quadafen-client.toml");
            ClientSetup.init(modBus);
        }
    }
}
