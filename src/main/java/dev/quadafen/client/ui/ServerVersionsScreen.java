/*
 * Shows the stored versions of one nest as a scrolling list and sends download, restore and drop
 * requests for them. The constructor and then every 100th tick ask the client for the list. build
 * and renderContent both read the client's single cached reply and walk the same visible window
 * (scroll, listH / ROW_H), so the buttons line up with the drawn rows. The nest's role and state,
 * also read from the client, decide which buttons appear and whether restore is enabled.
 */
package dev.quadafen.client.ui;

import com.google.gson.JsonObject;

import dev.quadafen.client.NgClient;
import dev.quadafen.client.ServerIcons;
import dev.quadafen.common.Wire;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Lists the stored versions of a nest. Every version can be downloaded;
 * owners and admins can restore older versions and drop rescued ones.
 */
public final class ServerVersionsScreen extends NgScreen {

    /**
     * Height of one list row in pixels; rows are drawn ROW_H - 1 tall, which leaves a one-pixel
     * gap, and listH / ROW_H gives how many fit.
     */
    private static final int ROW_H = 24;

    private final String id;
    /**
     * Index of the first visible version; it is kept across rebuilds and clamped in build.
     */
    private int scroll;
    private int listX, listY, listW, listH;
    private int ticks;

    public ServerVersionsScreen(Screen parent, String id) {
        super(Component.translatable("quadafen.nest.history_title"), parent, 340, 230);
        this.id = id;
        // The first request goes out at once; until the reply arrives the list is empty and
        // renderContent shows the loading text.
        ask();
    }

    private void ask() {
        NgClient.get().send("nest_versions", m -> m.addProperty("nest", id));
    }

    private List<JsonObject> versions() {
        JsonObject v = NgClient.get().versions();
        // The client holds one versions reply. When none has arrived, or it belongs to another
        // nest, this returns an empty list, so rows from another nest are never shown.
        if (v == null || !id.equals(Wire.str(v, "nest", ""))) return List.of();
        return Wire.objs(v, "versions");
    }

    @Override protected void build() {
        Minecraft mc = Minecraft.getInstance();
        JsonObject h = NgClient.get().nestAnywhere(id);
        // Restore buttons are enabled only while the nest reports the state "idle".
        boolean idle = h != null && "idle".equals(Wire.str(h, "state", ""));
        boolean admin = admin(h);

        listX = px + 8;
        listY = py + 30;
        listW = pw - 16;
        // Leaves 30 px above for the hint and 30 px below for the back button; with ph = 230,
        // listH is 170 and 170 / 24 gives 7 visible rows.
        listH = ph - 30 - 30;

        List<JsonObject> vs = versions();
        int visible = listH / ROW_H;
        // Example: with 10 versions and 7 visible, scroll is held in 0..3; an empty list forces 0.
        scroll = Math.max(0, Math.min(scroll, Math.max(0, vs.size() - visible)));

        for (int i = scroll; i < Math.min(vs.size(), scroll + visible); i++) {
            JsonObject v = vs.get(i);
            int n = Wire.num(v, "n", 0);
            // The +2 places each button inside the row that renderContent draws at listY + (i -
            // scroll) * ROW_H.
            int y = listY + (i - scroll) * ROW_H + 2;
            addRenderableWidget(PxButton.icon(listX + listW - 24, y, "icon_download",
                    Component.translatable("quadafen.export.this_version"),
                    b -> mc.setScreen(new ServerDownloadScreen(this, id, n, v))));
            // Without a "head" flag the first row is taken as the head.
            boolean head = v.has("head") ? Wire.bool(v, "head", false) : i == 0;
            boolean rescued = "rescued".equals(Wire.str(v, "kind", ""));
            if (rescued && admin) {
                // The trash icon sits 48 px from the right, beside download at 24 px; when it is
                // shown, the restore button shifts from 108 to 132 px to make room.
                addRenderableWidget(PxButton.icon(listX + listW - 48, y, "icon_trash",
                        Component.translatable("quadafen.nest.drop_rescued"),
                        b -> mc.setScreen(new NgConfirmScreen(yes -> {
                            // The callback returns to this screen whether or not the drop was
                            // confirmed; only a yes sends the request.
                            if (yes) NgClient.get().send("nest_version_drop", m -> {
                                m.addProperty("nest", id);
                                m.addProperty("version", n);
                            });
                            mc.setScreen(this);
                        }, Component.translatable("quadafen.nest.drop_confirm", n),
                           Component.translatable("quadafen.nest.drop_detail")))));
            }
            // The head is never offered for restore; rescued copies are offered
            // to everyone, other versions only to owners and admins.
            if (!head && (admin || rescued))
                addRenderableWidget(PxButton.of(listX + listW - (rescued && admin ? 132 : 108), y, 80, 20,
                        Component.translatable("quadafen.nest.restore"), false,
                        b -> mc.setScreen(new NgConfirmScreen(yes -> {
                            // The result of a restore is not awaited here; the next periodic
                            // request picks up the changed list.
                            if (yes) NgClient.get().send("nest_restore", m -> {
                                m.addProperty("nest", id);
                                m.addProperty("version", n);
                            });
                            mc.setScreen(this);
                        }, Component.translatable("quadafen.nest.restore_confirm", n),
                           Component.translatable("quadafen.nest.restore_detail", n))))
                        .icon("icon_history").enabled(idle));
        }

        addRenderableWidget(PxButton.of(px + pw / 2 - 40, py + ph - 26, 80, 20,
                Component.translatable("quadafen.button.back"), false, b -> onClose()).icon("icon_back"));
    }

    /**
     * True only for the roles "owner" and "admin"; a null nest gives an empty role and so false.
     */
    private static boolean admin(JsonObject h) {
        String role = h == null ? "" : Wire.str(h, "role", "");
        return role.equals("owner") || role.equals("admin");
    }

    /**
     * At Minecraft's 20 ticks per second the list is re-requested about every five seconds.
     */
    @Override public void tick() {
        super.tick();
        // Re-request the version list every 100 ticks.
        if (++ticks % 100 == 0) ask();
    }

    @Override protected void renderContent(GuiGraphics g, int mouseX, int mouseY, float partial) {
        JsonObject h = NgClient.get().nestAnywhere(id);
        boolean idle = h != null && "idle".equals(Wire.str(h, "state", ""));
        ServerIcons.draw(g, h, px + pw - 26, py + 8, 16);
        if (!admin(h)) {
            Px.text(g, Component.translatable("quadafen.export.versions_hint"),
                    px + 10, py + 16, NgTheme.MUTED, pw - 40);
        } else {
            Px.text(g, Component.translatable(idle ? "quadafen.nest.history_hint" : "quadafen.nest.history_busy"),
                    px + 10, py + 16, idle ? NgTheme.MUTED : NgTheme.ACCENT_TEXT, pw - 40);
        }

        Atlas.draw(g, "inset", listX - 2, listY - 2, listW + 4, listH + 2);
        List<JsonObject> vs = versions();
        if (vs.isEmpty()) {
            Px.centered(g, Component.translatable("quadafen.nest.loading"),
                    px + pw / 2, listY + listH / 2, NgTheme.MUTED);
            return;
        }
        int visible = listH / ROW_H;
        for (int i = scroll; i < Math.min(vs.size(), scroll + visible); i++) {
            JsonObject v = vs.get(i);
            int y = listY + (i - scroll) * ROW_H;
            // The head is worked out the same way as in build, so the highlighted row is the one
            // without a restore button.
            boolean head = v.has("head") ? Wire.bool(v, "head", false) : i == 0;
            Atlas.draw(g, head ? "row_on" : "row", listX, y, listW, ROW_H - 1);

            JsonObject by = Wire.obj(v, "by");
            // Unknown kinds default to "close", which also picks the translation key of the sub
            // line.
            String kind = Wire.str(v, "kind", "close");
            Component line = Component.translatable("quadafen.nest.version_line",
                    Wire.num(v, "n", 0), FriendsScreen.when(Wire.lnum(v, "at", 0L)),
                    by == null ? "?" : Wire.str(by, "name", "?"));
            // The head and rescued copies use the accent colour; the width listW - 120 keeps the
            // text clear of the buttons on the right.
            Px.text(g, line, listX + 6, y + 3, head ? NgTheme.ACCENT_TEXT : "rescued".equals(kind) ? NgTheme.ACCENT_TEXT : NgTheme.INK, listW - 120);
            Component sub = Component.translatable("quadafen.nest.kind." + kind)
                    .append("  " + NestProgressScreen.mb(Wire.lnum(v, "size", 0L)));
            if (head) sub = Component.translatable("quadafen.nest.latest").append("  ").append(sub);
            Px.text(g, sub, listX + 6, y + 13, NgTheme.MUTED, listW - 120);
        }
    }

    @Override public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double delta) {
        // One row per wheel notch, and a positive delta moves toward the top. Only the lower bound
        // is applied here; the upper bound comes from the clamp in build.
        scroll = Math.max(0, scroll - (int) Math.signum(delta));
        rebuild();
        return true;
    }
}
