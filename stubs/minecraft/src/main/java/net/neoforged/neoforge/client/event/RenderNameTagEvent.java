// Stand-in of NeoForge's RenderNameTagEvent: an entity's name plate is about to be drawn.
package net.neoforged.neoforge.client.event;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.common.util.TriState;
import net.neoforged.neoforge.event.entity.EntityEvent;

public class RenderNameTagEvent extends EntityEvent {
    /**
     * Fixed when the event is made, with no setter, where NeoForge lets listeners replace the
     * shown name through setContent.
     */
    private final Component content;
    private final PoseStack poseStack;
    private final MultiBufferSource buffers;
    private final int light;
    private final float partialTick;
    private TriState canRender = TriState.DEFAULT;

    public RenderNameTagEvent(Entity entity, Component content, PoseStack poseStack, MultiBufferSource buffers,
                              int light, float partialTick) {
        super(entity);
        this.content = content;
        this.poseStack = poseStack;
        this.buffers = buffers;
        this.light = light;
        this.partialTick = partialTick;
    }

    public Component getContent() {
        return content;
    }

    public PoseStack getPoseStack() {
        return poseStack;
    }

    public MultiBufferSource getMultiBufferSource() {
        return buffers;
    }

    public int getPackedLight() {
        return light;
    }

    public float getPartialTick() {
        return partialTick;
    }

    public TriState canRender() {
        return canRender;
    }

    public void setCanRender(TriState t) {
        canRender = t;
    }
}
