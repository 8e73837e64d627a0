// Stand-in of Minecraft's DefaultPlayerSkin: one of the built-in skins, picked from the UUID.
package net.minecraft.client.resources;

import java.util.UUID;

import net.minecraft.resources.ResourceLocation;

public final class DefaultPlayerSkin {
    private static final String[] NAMES = {"alex", "ari", "efe", "kai", "makena", "noor", "steve", "sunny", "zuri"};

    private DefaultPlayerSkin() {}

    public static PlayerSkin get(UUID id) {
        // Even hashes wear a slim skin and odd ones a wide skin; Minecraft lists all nine slim
        // skins before the wide ones.
        int i = Math.floorMod(id.hashCode(), NAMES.length * 2);
        return new PlayerSkin(ResourceLocation.withDefaultNamespace("textures/entity/player/"
                + (i % 2 == 0 ? "slim/" : "wide/") + NAMES[i / 2] + ".png"),
                i % 2 == 0 ? PlayerSkin.Model.SLIM : PlayerSkin.Model.WIDE);
    }
}
