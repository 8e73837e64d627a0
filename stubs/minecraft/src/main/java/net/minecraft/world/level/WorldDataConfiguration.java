// Stand-in of Minecraft's WorldDataConfiguration: data packs and features (only the default).
package net.minecraft.world.level;

public final class WorldDataConfiguration {
    public static final WorldDataConfiguration DEFAULT = new WorldDataConfiguration();

    private WorldDataConfiguration() {}
}
