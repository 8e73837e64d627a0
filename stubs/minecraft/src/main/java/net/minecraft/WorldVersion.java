// Stand-in of Minecraft's WorldVersion: name and data version of this game.
package net.minecraft;

public interface WorldVersion {
    String getName();

    DataVersion getDataVersion();

    /** The save-format number (vanilla keeps this type in world.level.storage). */
    record DataVersion(int getVersion) {}
}
