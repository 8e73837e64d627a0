// Stand-in of Minecraft's RegistryAccess: the registries a world is made from (world presets only).
package net.minecraft.core;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.levelgen.presets.WorldPreset;

public class RegistryAccess implements HolderLookup.Provider {
    @SuppressWarnings("unchecked")
    public <T> Registry<T> registryOrThrow(ResourceKey<? extends Registry<? extends T>> key) {
        if ((Object) key == Registries.WORLD_PRESET)
            return (Registry<T>) new Registry<WorldPreset>(WorldPreset::new);
        throw new IllegalStateException("Missing registry: " + key);
    }
}
