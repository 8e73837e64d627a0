// Stand-in of Minecraft's EntityAnchorArgument: feet or eyes.
package net.minecraft.commands.arguments;

public final class EntityAnchorArgument {
    private EntityAnchorArgument() {}

    public enum Anchor { FEET, EYES }
}
