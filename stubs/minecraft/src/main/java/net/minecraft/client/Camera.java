// Stand-in of Minecraft's Camera: where the view is (the player's eyes).
package net.minecraft.client;

import net.minecraft.world.phys.Vec3;

public class Camera {
    public Vec3 getPosition() {
        var p = Minecraft.getInstance().player;
        return p == null ? Vec3.ZERO : p.getEyePosition();
    }

    public float getYRot() {
        var p = Minecraft.getInstance().player;
        return p == null ? 0f : p.getYRot();
    }
}
