// Stand-in of Minecraft's RenderSystem: render state switches are no-ops (nothing is painted).
package com.mojang.blaze3d.systems;

public final class RenderSystem {
    private RenderSystem() {}

    public static void enableBlend() {}
}
