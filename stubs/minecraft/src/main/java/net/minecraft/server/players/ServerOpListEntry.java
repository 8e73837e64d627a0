// Stand-in of Minecraft's ServerOpListEntry: an operator and their permission level.
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;

public class ServerOpListEntry extends StoredUserEntry<GameProfile> {
    private final int level;
    private final boolean bypassesPlayerLimit;

    public ServerOpListEntry(GameProfile user, int level, boolean bypassesPlayerLimit) {
        super(user);
        this.level = level;
        this.bypassesPlayerLimit = bypassesPlayerLimit;
    }

    public int getLevel() {
        return level;
    }

    public boolean getBypassesPlayerLimit() {
        return bypassesPlayerLimit;
    }
}
