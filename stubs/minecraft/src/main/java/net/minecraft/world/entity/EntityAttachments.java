// Stand-in of Minecraft's EntityAttachments: where the name tag sits (above the head).
package net.minecraft.world.entity;

import net.minecraft.world.phys.Vec3;

public class EntityAttachments {
    private final Entity entity;

    EntityAttachments(Entity entity) {
        this.entity = entity;
    }

    public Vec3 getNullable(EntityAttachment type, int index, float yRot) {
        return type == EntityAttachment.NAME_TAG && index == 0 ? new Vec3(0, entity.getEyeHeight() + 0.18, 0) : null;
    }
}
