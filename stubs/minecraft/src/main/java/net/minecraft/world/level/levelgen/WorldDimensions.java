// Stand-in of Minecraft's WorldDimensions: which generator a new world uses (its preset).
package net.minecraft.world.level.levelgen;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.levelgen.presets.WorldPreset;

public record WorldDimensions(ResourceKey<WorldPreset> preset) {}
