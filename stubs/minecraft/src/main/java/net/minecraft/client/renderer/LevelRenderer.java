// Stand-in of Minecraft's LevelRenderer: nothing is painted; of the other players only their name plates are kept.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderNameTagEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Matrix4f;

public class LevelRenderer {
    private static final int FULL_BRIGHT = 0xF000F0;
    private final Minecraft mc;
    private volatile List<String> nameTags = List.of();

    public LevelRenderer(Minecraft mc) {
        this.mc = mc;
    }

    /**
     * Each other player's plate as NeoForge draws it: RenderNameTagEvent first (its handlers may add quads), then the
     * name, unless hidden or farther than 64 blocks.
     */
    public void renderLevel(float partialTick) {
        List<String> out = new ArrayList<>();
        Vec3 cam = mc.gameRenderer.getMainCamera().getPosition();
        EntityRenderDispatcher d = mc.getEntityRenderDispatcher();
        for (AbstractClientPlayer p : mc.level.players()) {
            if (p == mc.getCameraEntity()) continue;
            String name = p.getGameProfile().getName();
            PoseStack pose = new PoseStack();
            pose.translate(p.getX() - cam.x, p.getY() - cam.y, p.getZ() - cam.z);
            List<String> quads = new ArrayList<>();
            RenderNameTagEvent e = NeoForge.EVENT_BUS.post(new RenderNameTagEvent(p, p.getDisplayName(), pose,
                    type -> new Quads(type, quads), FULL_BRIGHT, partialTick));
            if ((e.canRender().isTrue() || e.canRender().isDefault() && Minecraft.renderNames()) && d.distanceToSqr(p) <= 64 * 64)
                out.add("nametag " + name + " \"" + e.getContent().getString() + "\"");
            for (String q : quads) out.add("nametag " + name + " " + q);
        }
        nameTags = List.copyOf(out);
    }

    /** The plates of the last frame: "nametag NAME \"shown\"" and "nametag NAME quad TEXTURE uv U0 V0 U1 V1". */
    public List<String> nameTags() {
        return nameTags;
    }

    /** Collects textured quads (four vertices each) as the texture region they show. */
    private static final class Quads implements VertexConsumer {
        private final RenderType type;
        private final List<String> out;
        private final float[] uv = new float[8];
        private int n;

        Quads(RenderType type, List<String> out) {
            this.type = type;
            this.out = out;
        }

        @Override
        public VertexConsumer addVertex(Matrix4f pose, float x, float y, float z) {
            return this;
        }

        @Override
        public VertexConsumer setColor(int r, int g, int b, int a) {
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            uv[2 * n] = u;
            uv[2 * n + 1] = v;
            if (++n == 4) {
                n = 0;
                out.add(String.format(Locale.ROOT, "quad %s uv %.4f %.4f %.4f %.4f", type.texture(),
                        Math.min(Math.min(uv[0], uv[2]), Math.min(uv[4], uv[6])), Math.min(Math.min(uv[1], uv[3]), Math.min(uv[5], uv[7])),
                        Math.max(Math.max(uv[0], uv[2]), Math.max(uv[4], uv[6])), Math.max(Math.max(uv[1], uv[3]), Math.max(uv[5], uv[7]))));
            }
            return this;
        }

        @Override
        public VertexConsumer setLight(int light) {
            return this;
        }
    }
}
