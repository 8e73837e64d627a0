// Stand-in of Minecraft's TextureManager: textures by location.
package net.minecraft.client.renderer.texture;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;

public class TextureManager {
    private final Map<ResourceLocation, AbstractTexture> textures = new ConcurrentHashMap<>();

    /**
     * Only maps the texture; Minecraft also loads it and closes a replaced one.
     */
    public void register(ResourceLocation id, AbstractTexture texture) {
        textures.put(id, texture);
    }
}
