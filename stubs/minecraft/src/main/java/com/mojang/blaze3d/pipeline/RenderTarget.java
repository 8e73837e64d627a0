// Stand-in of Minecraft's RenderTarget: the frame buffer (nothing is painted here).
package com.mojang.blaze3d.pipeline;

public class RenderTarget {
}
