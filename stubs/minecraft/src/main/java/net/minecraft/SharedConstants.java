// Stand-in of Minecraft's SharedConstants: the game version (1.21.1) and allowed chat characters.
package net.minecraft;

public final class SharedConstants {
    private static final WorldVersion CURRENT = new WorldVersion() {
        @Override
        public String getName() {
            return "1.21.1";
        }

        @Override
        public WorldVersion.DataVersion getDataVersion() {
            return new WorldVersion.DataVersion(3955);
        }
    };

    private SharedConstants() {}

    public static WorldVersion getCurrentVersion() {
        return CURRENT;
    }

    public static boolean isAllowedChatCharacter(char c) {
        return c != '\u00a7' && c >= ' ' && c != 127;
    }
}
