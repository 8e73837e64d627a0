// Stand-in of Minecraft's Entity: identity, position and level of a thing in a world.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.PlayerTeam;

public abstract class Entity {
    protected final UUID uuid;
    protected Level level;
    protected double x, y, z;
    protected float yRot, xRot;
    private final EntityAttachments attachments = new EntityAttachments(this);

    protected Entity(UUID uuid, Level level) {
        this.uuid = uuid;
        this.level = level;
    }

    public UUID getUUID() {
        return uuid;
    }

    public Level level() {
        return level;
    }

    public abstract Component getName();

    public Component getDisplayName() {
        return getName();
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    /**
     * Fixed here; Minecraft's eye height follows the entity's size and pose.
     */
    public float getEyeHeight() {
        return 1.62f;
    }

    public double getEyeY() {
        return y + getEyeHeight();
    }

    public Vec3 getEyePosition() {
        return new Vec3(x, getEyeY(), z);
    }

    public Vec3 position() {
        return new Vec3(x, y, z);
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public BlockPos blockPosition() {
        return BlockPos.containing(x, y, z);
    }

    /**
     * Ignores partial here; Minecraft's interpolates from the previous rotation.
     */
    public float getViewYRot(float partial) {
        return yRot;
    }

    public float getYRot() {
        return yRot;
    }

    public void setYRot(float yRot) {
        this.yRot = yRot;
    }

    public void lookAt(EntityAnchorArgument.Anchor anchor, Vec3 target) {
        Vec3 from = anchor == EntityAnchorArgument.Anchor.EYES ? getEyePosition() : position();
        double dx = target.x - from.x, dy = target.y - from.y, dz = target.z - from.z;
        yRot = (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0);
        xRot = (float) -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz)));
    }

    /**
     * Always false here; Minecraft's depends on invisibility, spectator mode and team.
     */
    public boolean isInvisibleTo(Player p) {
        return false;
    }

    public boolean isDiscrete() {
        return false;
    }

    /**
     * Always null here; Minecraft's looks the entity up on the scoreboard.
     */
    public PlayerTeam getTeam() {
        return null;
    }

    public MinecraftServer getServer() {
        return level == null ? null : level.getServer();
    }

    public EntityAttachments getAttachments() {
        return attachments;
    }
}
