// Stand-in of FML's ModContainer: one loaded mod, its bus and its registered configs.
package net.neoforged.fml;

import java.util.ArrayList;
import java.util.List;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.config.IConfigSpec;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforgespi.language.IModInfo;

public class ModContainer {
    private final IModInfo info;
    private final IEventBus bus;
    private final List<String> mixinConfigs;
    private final List<ModConfig> configs = new ArrayList<>();

    public ModContainer(IModInfo info, IEventBus bus, List<String> mixinConfigs) {
        this.info = info;
        this.bus = bus;
        this.mixinConfigs = List.copyOf(mixinConfigs);
        // The container adds itself to ModList as soon as it is made, where FML's loader fills
        // ModList.
        ModList.get().add(this);
    }

    public String getModId() {
        return info.getModId();
    }

    public IModInfo getModInfo() {
        return info;
    }

    public IEventBus getEventBus() {
        return bus;
    }

    /** The mixin configs the mod's neoforge.mods.toml lists. */
    public List<String> getMixinConfigs() {
        return mixinConfigs;
    }

    public List<ModConfig> getConfigs() {
        return List.copyOf(configs);
    }

    public void registerConfig(ModConfig.Type type, IConfigSpec spec, String fileName) {
        configs.add(new ModConfig(type, spec, this, fileName));
    }

    public void registerConfig(ModConfig.Type type, IConfigSpec spec) {
        registerConfig(type, spec, getModId() + "-" + type.name().toLowerCase() + ".toml");
    }
}
