// Stand-in of Minecraft's Registries: registry keys.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.presets.WorldPreset;

/**
 * Only two of Minecraft's many registry keys are defined.
 */
public final class Registries {
    public static final ResourceKey<Registry<WorldPreset>> WORLD_PRESET = ResourceKey.createRegistryKey(
            ResourceLocation.withDefaultNamespace("worldgen/world_preset"));
    public static final ResourceKey<Registry<Level>> DIMENSION = ResourceKey.createRegistryKey(
            ResourceLocation.withDefaultNamespace("dimension"));

    private Registries() {}
}
