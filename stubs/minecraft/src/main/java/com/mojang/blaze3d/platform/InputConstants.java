// Stand-in of Minecraft's InputConstants: key codes (GLFW's) and key types.
package com.mojang.blaze3d.platform;

import org.lwjgl.glfw.GLFW;

public final class InputConstants {
    public static final int KEY_B = GLFW.GLFW_KEY_B;
    public static final int KEY_M = GLFW.GLFW_KEY_M;
    public static final int KEY_V = GLFW.GLFW_KEY_V;
    public static final int KEY_RETURN = GLFW.GLFW_KEY_ENTER;
    public static final int KEY_NUMPADENTER = GLFW.GLFW_KEY_KP_ENTER;

    private InputConstants() {}

    public enum Type { KEYSYM, SCANCODE, MOUSE }
}
