package dev.quadafen.names;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityAttachment;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.RenderNameTagEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Matrix4f;

/**
 * Client half of {@link Names}: the title line over players' name tags, the display-name
 * refresh, and the requests to the server.
 */
public final class NamesClient {

    private NamesClient() {}

    /** Re-derives every loaded player's display name, so new styles show without a rejoin. */
    static void refreshAll() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        // refreshDisplayName re-fires NameFormat, which on the client resolves through styleOf
        // against the new clientTable.
        for (Player p : mc.level.players()) p.refreshDisplayName();
    }

    /** Can this client talk to a server that speaks name editing? */
    public static boolean available() {
        ClientPacketListener c = Minecraft.getInstance().getConnection();
        // False on servers without the channel, so no request is sent to them.
        return c != null && c.hasChannel(Names.Edit.TYPE);
    }

    /** Ask the server for the table. Safe to call on any server, modded or not. */
    public static void ask() {
        if (available()) PacketDistributor.sendToServer(new Names.Ask());
    }

    /** Submit an edit. The server permission-checks it; targets-others needs owner/op. */
    public static void edit(UUID target, NameStyle style) {
        if (available()) PacketDistributor.sendToServer(new Names.Edit(target, style));
    }

    /**
     * The floating title line over each player, above the name. It is client-evaluated (see
     * {@link NameStyle#titleLine()}).
     *
     * <p>It paints only when the plate itself is showing — same distance cut, same visibility
     * checks — and alongside the player's own name rather than replacing it, so it can only
     * ever add information, never hide it.
     */
    @SubscribeEvent
    public static void onNameTag(RenderNameTagEvent event) {
        if (!(event.getEntity() instanceof Player p)) return;
        NameStyle s = Names.clientTable.getOrDefault(p.getUUID(), NameStyle.EMPTY);
        Component title = s.titleLine();
        // The title shows only when the vanilla plate would render; canRender false hides both.
        if (title == null || event.canRender().isFalse()) return;

        Minecraft mc = Minecraft.getInstance();
        // Matches vanilla's plate rules: names hidden by the HUD toggle, the camera's own entity,
        // and players invisible to the viewer get no title.
        if (!Minecraft.renderNames() || p == mc.getCameraEntity() || mc.player == null
                || p.isInvisibleTo(mc.player)) return;

        EntityRenderDispatcher dispatcher = mc.getEntityRenderDispatcher();
        // 64 blocks — the distance vanilla stops drawing the plate itself.
        if (dispatcher.distanceToSqr(p) > 64.0 * 64.0) return;

        // Vanilla's own plate origin, so the line and the name stay registered to each other.
        Vec3 at = p.getAttachments().getNullable(EntityAttachment.NAME_TAG, 0, p.getViewYRot(event.getPartialTick()));
        if (at == null) return;

        PoseStack pose = event.getPoseStack();
        // Every push must meet the popPose below on all paths past this point, or later rendering
        // inherits this transform.
        pose.pushPose();
        // 0.5 blocks above the name-tag attachment, the same lift vanilla applies to its plate.
        pose.translate(at.x, at.y + 0.5D, at.z);
        pose.mulPose(dispatcher.cameraOrientation());
        // One font pixel becomes 0.025 blocks; the negative Y flips text upright in world space.
        pose.scale(0.025F, -0.025F, 0.025F);
        Matrix4f m = pose.last().pose();
        Font font = mc.font;
        // Centres the line: a title 40 pixels wide starts at x = -20.
        float x = -font.width(title) / 2F;
        // A fixed pixel offset upwards, above the name line.
        float y = -11F;
        // Mirror vanilla: if the NAME is seen through walls, so is its title.
        boolean seeThrough = !p.isDiscrete();
        // The background alpha goes in the top byte: 0.25 × 255 = 63.75, truncated to 63, gives
        // 0x3F000000.
        int bg = (int) (mc.options.getBackgroundOpacity(0.25F) * 255F) << 24;
        // First pass: faint 0x20-alpha text with its background, drawn see-through when the player
        // is not sneaking.
        font.drawInBatch(title, x, y, 0x20FFFFFF, false, m, event.getMultiBufferSource(),
            seeThrough ? Font.DisplayMode.SEE_THROUGH : Font.DisplayMode.NORMAL, bg, event.getPackedLight());
        // The second, opaque pass is depth-tested, so the title is crisp where visible and only
        // faint through walls.
        if (seeThrough) font.drawInBatch(title, x, y, 0xFFFFFFFF, false, m,
            event.getMultiBufferSource(), Font.DisplayMode.NORMAL, 0, event.getPackedLight());
        pose.popPose();
    }
}
