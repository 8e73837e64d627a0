// Stand-in of Minecraft's WorldOptions: seed and structure switches of a new world.
package net.minecraft.world.level.levelgen;

public record WorldOptions(long seed, boolean generateStructures, boolean generateBonusChest) {}
