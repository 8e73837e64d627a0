// Stand-in of Minecraft's ServerOpList: operators by profile id.
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;

public class ServerOpList extends StoredUserList<GameProfile, ServerOpListEntry> {
    @Override
    protected String keyForUser(GameProfile user) {
        return user.getId().toString();
    }
}
