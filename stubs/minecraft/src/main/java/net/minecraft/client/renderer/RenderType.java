// Stand-in of Minecraft's RenderType: what a batch of vertices draws with.
package net.minecraft.client.renderer;

import net.minecraft.resources.ResourceLocation;

public record RenderType(String name, ResourceLocation texture) {
    public static RenderType text(ResourceLocation texture) {
        return new RenderType("text", texture);
    }
}
