// Stand-in of Minecraft's EntityRenderDispatcher: camera distance and facing for entity rendering.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

public class EntityRenderDispatcher {
    public double distanceToSqr(Entity e) {
        Vec3 c = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
        double dx = e.getX() - c.x, dy = e.getY() - c.y, dz = e.getZ() - c.z;
        return dx * dx + dy * dy + dz * dz;
    }

    /**
     * Turns by yaw only, while Minecraft's dispatcher returns the camera's full rotation, pitch
     * included.
     */
    public Quaternionf cameraOrientation() {
        return new Quaternionf().rotationY((float) Math.toRadians(-Minecraft.getInstance().gameRenderer.getMainCamera().getYRot()));
    }
}
