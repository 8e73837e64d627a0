// Stand-in of Mojang's session service: there is no sign-in service here, so it answers nothing.
package com.mojang.authlib.minecraft;

import com.mojang.authlib.exceptions.AuthenticationException;
import com.mojang.authlib.yggdrasil.ProfileResult;

import java.util.UUID;

public class MinecraftSessionService {
    public void joinServer(UUID profileId, String accessToken, String serverId) throws AuthenticationException {
        throw new AuthenticationException("no session service in this game (offline)");
    }

    public ProfileResult fetchProfile(UUID id, boolean requireSecure) {
        return null;
    }
}
