// Stand-in of Minecraft's GameRules (the defaults).
package net.minecraft.world.level;

public class GameRules {
}
