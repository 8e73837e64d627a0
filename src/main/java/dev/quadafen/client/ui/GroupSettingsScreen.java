/*
 * Shows one group, looked up by id through NgClient on every build and render, so the screen
 * follows the client's current copy; if the lookup fails, only a notice and Back remain. Owners
 * get rename and invite fields, per-member remove and hand-over buttons, delete and, where
 * supported, webhook settings; other members get only Leave. Each action sends a named message
 * carrying the group id, and the destructive ones first pass through NgConfirmScreen. build fills
 * the member rows, scroll offset and list geometry that renderContent then draws from.
 */
package dev.quadafen.client.ui;

import com.google.gson.JsonObject;

import dev.quadafen.client.NgClient;
import dev.quadafen.common.Wire;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

/** Group administration: name, invite, members, remove, hand over, leave, delete. */
public final class GroupSettingsScreen extends NgScreen {
    /**
     * Row pitch of the member list; rows are drawn ROW_H - 1 high, leaving a one-pixel gap between
     * them.
     */
    private static final int ROW_H = 25;

    /**
     * Key for groupById and the "group" property of every message sent from here.
     */
    private final String id;
    /**
     * Created once and then reused across rebuilds, so typed text survives; stays null for
     * non-owners.
     */
    private EditBox nameBox;
    private EditBox inviteBox;
    /**
     * Refilled on each build and read by renderContent for the member count and the drawn rows.
     */
    private final List<JsonObject> rows = new ArrayList<>();
    private int scroll;
    /**
     * Computed in build and reused in renderContent, so the drawn rows line up with the buttons.
     */
    private int listX, listY, listW, listH;
    /**
     * Time of the last invite, in milliseconds; starting at 0 means the sent notice is not shown
     * at first.
     */
    private long sentAt;

    public GroupSettingsScreen(Screen parent, String id) {
        super(Component.translatable("quadafen.group.settings"), parent, 330, 236);
        this.id = id;
    }

    /**
     * Returns null once the client no longer has the group; both build and renderContent check for
     * this.
     */
    private JsonObject view() {
        return NgClient.get().groupById(id);
    }

    @Override
    protected void build() {
        NgClient ng = NgClient.get();
        JsonObject g = view();
        int by = py + ph - 26;
        if (g == null) {
            addRenderableWidget(PxButton.of(px + pw / 2 - 40, by, 80, 20,
                    Component.translatable("quadafen.button.back"), false, b -> onClose()).icon("icon_back"));
            return;
        }
        // A missing or different role counts as a plain member.
        boolean owner = "owner".equals(Wire.str(g, "role", ""));
        String gname = Wire.str(g, "name", "?");

        if (owner) {
            if (nameBox == null) {
                nameBox = box(Component.translatable("quadafen.group.name"), 24);
                // Seeded only when the box is first created, so rebuilds never overwrite what the
                // owner is typing.
                nameBox.setValue(gname);
            }
            place(nameBox, py + 35);
            addRenderableWidget(nameBox);

            addRenderableWidget(PxButton.of(px + pw - 66, py + 29, 56, 20,
                    Component.translatable("quadafen.nest.rename"), false, b -> {
                String n = nameBox.getValue().trim();
                // Blank names are ignored, and the box keeps its text after sending.
                if (!n.isEmpty()) ng.send("group_rename", m -> {
                    m.addProperty("group", id);
                    m.addProperty("name", n);
                });
            }));

            if (inviteBox == null) {
                inviteBox = box(Component.translatable("quadafen.group.invite_hint"), 16);
                inviteBox.setHint(Component.translatable("quadafen.group.invite_hint"));
            }
            place(inviteBox, py + 59);
            addRenderableWidget(inviteBox);
            addRenderableWidget(PxButton.of(px + pw - 66, py + 53, 56, 20,
                    Component.translatable("quadafen.button.invite"), true, b -> invite())
                    .icon("icon_invite"));
        }

        // Members.
        rows.clear();
        rows.addAll(Wire.objs(g, "members"));
        listX = px + 8;
        // Owners need room below the two fields; members start the list right under the info line.
        listY = py + (owner ? 86 : 34);
        listW = pw - 16;
        // For example, with ph = 236, by sits 210 below py; an owner gets listY = py + 86, listH =
        // 118 and 4 visible rows, and a member gets listH = 170 and 6 rows.
        listH = by - 6 - listY;
        // At least one row is kept even if listH comes out too small.
        int visible = Math.max(1, listH / ROW_H);
        scroll = Math.max(0, Math.min(scroll, Math.max(0, rows.size() - visible)));

        for (int i = scroll; i < Math.min(rows.size(), scroll + visible); i++) {
            JsonObject r = rows.get(i);
            // Buttons go only to owners, and never on the owner's own row; for members the loop
            // adds nothing.
            if (!owner || Wire.bool(r, "owner", false)) continue;
            String uuid = Wire.str(r, "uuid", "");
            String mname = Wire.str(r, "name", "?");
            // The +2 offset places the icons inside the 24-pixel row drawn by renderContent.
            int y = listY + (i - scroll) * ROW_H + 2;
            int right = listX + listW - 4;
            addRenderableWidget(PxButton.icon(right - 20, y, "icon_cross",
                    Component.translatable("quadafen.group.remove"),
                    b -> minecraft.setScreen(new NgConfirmScreen(yes -> {
                        if (yes) ng.send("group_remove", m -> {
                            m.addProperty("group", id);
                            m.addProperty("uuid", uuid);
                        });
                        minecraft.setScreen(this);
                    }, Component.translatable("quadafen.group.confirm_remove", mname),
                            Component.translatable("quadafen.group.confirm_remove_detail")))));
            addRenderableWidget(PxButton.icon(right - 44, y, "icon_crown",
                    Component.translatable("quadafen.group.hand_over"),
                    b -> minecraft.setScreen(new NgConfirmScreen(yes -> {
                        if (yes) ng.send("group_transfer", m -> {
                            m.addProperty("group", id);
                            m.addProperty("uuid", uuid);
                        });
                        minecraft.setScreen(this);
                    }, Component.translatable("quadafen.group.confirm_hand_over", mname, gname),
                            Component.translatable("quadafen.group.confirm_hand_over_detail")))));
        }

        // Bottom actions.
        if (owner) {
            addRenderableWidget(PxButton.of(px + 8, by, 130, 20,
                    Component.translatable("quadafen.group.delete"), false, b ->
                    minecraft.setScreen(new NgConfirmScreen(yes -> {
                        if (yes) ng.send("group_delete", m -> m.addProperty("group", id));
                        // Confirming returns to the parent screen; cancelling returns here.
                        minecraft.setScreen(yes ? parent : this);
                    }, Component.translatable("quadafen.group.confirm_delete", gname),
                            Component.translatable("quadafen.group.confirm_delete_detail"))))
                    .icon("icon_trash").color(NgTheme.RED_TEXT));
            // Webhook settings, only offered when the server supports them.
            if (ng.supports("webhook")) {
                // Sits 4 pixels to the right of the 130-wide delete button.
                addRenderableWidget(PxButton.icon(px + 8 + 134, by, "icon_broadcast",
                        Component.translatable("quadafen.webhook.tip"),
                        b -> minecraft.setScreen(new WebhookScreen(this, null, id, gname))));
            }
        } else {
            addRenderableWidget(PxButton.of(px + 8, by, 110, 20,
                    Component.translatable("quadafen.group.leave"), false, b ->
                    minecraft.setScreen(new NgConfirmScreen(yes -> {
                        if (yes) ng.send("group_leave", m -> m.addProperty("group", id));
                        // Leaving, like deleting, returns to the parent screen when confirmed.
                        minecraft.setScreen(yes ? parent : this);
                    }, Component.translatable("quadafen.group.confirm_leave", gname),
                            Component.translatable("quadafen.group.confirm_leave_detail"))))
                    .icon("icon_leave").color(NgTheme.RED_TEXT));
        }
        addRenderableWidget(PxButton.of(px + pw - 58, by, 50, 20,
                Component.translatable("quadafen.button.close"), false, b -> onClose()));
    }

    /**
     * Creates an unbordered field; its position and width are set afterwards by place, on each
     * build.
     */
    private EditBox box(Component label, int max) {
        EditBox e = new EditBox(Px.font(), 0, 0, 100, 12, label);
        e.setMaxLength(max);
        e.setBordered(false);
        e.setTextColor(NgTheme.FIELD_TEXT);
        return e;
    }

    /**
     * For example, with pw = 330 the field spans px + 96 to px + 256, clear of the 56-wide button
     * at px + 264.
     */
    private void place(EditBox e, int y) {
        e.setX(px + 96);
        e.setY(y);
        e.setWidth(pw - 96 - 74);
    }

    /**
     * A blank name sends nothing; otherwise the box is cleared and sentAt is stamped for the
     * notice.
     */
    private void invite() {
        String n = inviteBox.getValue().trim();
        if (n.isEmpty()) return;
        NgClient.get().send("group_invite", m -> {
            m.addProperty("group", id);
            m.addProperty("name", n);
        });
        inviteBox.setValue("");
        sentAt = System.currentTimeMillis();
    }

    /** Fills in the invite box and sends the invite; does nothing while there is no invite box. */
    public void inviteByName(String name) {
        // inviteBox is null for non-owners and before the first owner build.
        if (inviteBox == null) return;
        inviteBox.setValue(name);
        invite();
    }

    @Override
    protected void renderContent(GuiGraphics g, int mouseX, int mouseY, float partial) {
        JsonObject v = view();
        if (v == null) {
            Px.wrapped(g, Component.translatable("quadafen.group.gone"), px + pw / 2, py + ph / 2,
                    pw - 40, 3, NgTheme.MUTED);
            return;
        }
        boolean owner = "owner".equals(Wire.str(v, "role", ""));
        // The owner object may be absent, in which case "?" is shown.
        JsonObject ownerObj = Wire.obj(v, "owner");
        Px.text(g, Component.translatable("quadafen.group.info",
                ownerObj == null ? "?" : Wire.str(ownerObj, "name", "?"),
                rows.size(), Wire.num(v, "max", 0)), px + 10, py + 17, NgTheme.MUTED, pw - 20);

        if (owner) {
            Px.text(g, Component.translatable("quadafen.group.name"), px + 12, py + 35, NgTheme.INK, 80);
            Atlas.draw(g, nameBox != null && nameBox.isFocused() ? "field_focus" : "field",
                    px + 92, py + 30, pw - 92 - 70, 18);
            Px.text(g, Component.translatable("quadafen.group.invite"), px + 12, py + 59, NgTheme.INK, 80);
            Atlas.draw(g, inviteBox != null && inviteBox.isFocused() ? "field_focus" : "field",
                    px + 92, py + 54, pw - 92 - 70, 18);
            // The sent notice stays up for five seconds after the last invite.
            if (System.currentTimeMillis() - sentAt < 5000) {
                Px.text(g, Component.translatable("quadafen.group.invite_sent"),
                        px + 92, py + 74, NgTheme.GREEN_TEXT, pw - 100);
            }
        }

        Atlas.draw(g, "inset", listX - 2, listY - 2, listW + 4, listH + 2);
        // Same formula as in build, so the drawn rows match the buttons placed there.
        int visible = Math.max(1, listH / ROW_H);
        for (int i = scroll; i < Math.min(rows.size(), scroll + visible); i++) {
            JsonObject r = rows.get(i);
            int y = listY + (i - scroll) * ROW_H;
            Atlas.draw(g, "row", listX, y, listW, ROW_H - 1);
            Heads.draw(g, Wire.str(r, "uuid", ""), Wire.str(r, "name", "?"), listX + 5, y + 4);
            int tx = listX + 26;
            boolean online = Wire.bool(r, "online", false);
            Atlas.draw(g, online ? "dot_online" : "dot_offline", tx, y + 3);
            boolean isOwner = Wire.bool(r, "owner", false);
            // The width leaves room at the right for the action icons or the crown.
            Px.text(g, Wire.str(r, "name", "?"), tx + 11, y + 3, NgTheme.INK, listW - 130);
            Px.text(g, Component.translatable(isOwner ? "quadafen.group.role.owner" : "quadafen.group.role.member"),
                    tx, y + 13, isOwner ? NgTheme.ACCENT_TEXT : NgTheme.MUTED, listW - 130);
            // The owner's row has no action buttons, so the crown takes that space.
            if (isOwner) Atlas.draw(g, "icon_crown", listX + listW - 22, y + 1);
        }
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double delta) {
        // Same one-row step as elsewhere; the upper bound comes from the clamp in build.
        scroll = Math.max(0, scroll - (int) Math.signum(delta));
        rebuild();
        return true;
    }

    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        // Enter acts only in the invite box; Enter in the name box falls through to the default
        // handling.
        if ((key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) && inviteBox != null && inviteBox.isFocused()) {
            invite();
            return true;
        }
        return super.keyPressed(key, scan, mods);
    }

    @Override
    protected boolean rebuildOnChange() {
        return (nameBox == null || !nameBox.isFocused()) && (inviteBox == null || !inviteBox.isFocused());
    }
}
