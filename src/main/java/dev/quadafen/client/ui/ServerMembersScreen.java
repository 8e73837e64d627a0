/*
 * Lists either the nest's members or the viewer's friends who are not yet members, and gives each
 * row buttons whose clicks send nest_invite or nest_update messages through NgClient. build reads
 * the nest view from NgClient each time it runs, refills rows, clamps scroll and adds widgets only
 * for the rows that fit. renderContent then draws the same window of rows from the shared rows,
 * scroll and list geometry fields, so the two methods must agree on the row math. The viewer's
 * role in the view decides which buttons appear, and the invited set remembers sent invites across
 * rebuilds.
 */
package dev.quadafen.client.ui;

import com.google.gson.JsonObject;

import dev.quadafen.client.Hosting;
import dev.quadafen.client.NgClient;
import dev.quadafen.common.Wire;
import dev.quadafen.common.perm.OpsPlan;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Members of a nest, or friends to invite to it. Owners can remove members, toggle the
 * admin role and cycle the permission level; admins can remove plain members.
 */
public final class ServerMembersScreen extends NgScreen {
    private final String id;
    private final boolean inviting;
    /**
     * Refilled from scratch in every build; renderContent reads it without fetching again, so it
     * shows whatever the last build produced.
     */
    private final List<JsonObject> rows = new ArrayList<>();
    /**
     * UUIDs invited while this screen object lives; kept outside build so that after a rebuild
     * those rows still show as invited, with their button disabled.
     */
    private final Set<String> invited = new HashSet<>();

    /**
     * Index of the first visible row; mouseScrolled moves it and build clamps it.
     */
    private int scroll;
    private int listX, listY, listW, listH;
    private static final int ROW_H = 25;

    public ServerMembersScreen(Screen parent, String id, boolean inviting) {
        super(Component.translatable(inviting ? "quadafen.nest.invite_title"
                : "quadafen.nest.members_title"), parent, 330, 230);
        this.id = id;
        this.inviting = inviting;
    }

    @Override
    protected void build() {
        NgClient ng = NgClient.get();
        JsonObject v = ng.nestById(id);
        // The list starts 30 pixels below the panel top and leaves 30 at the bottom for the back
        // button; a panel height of 230, for example, would give listH 170 and 170 / 25 = 6
        // visible rows.
        listX = px + 8;
        listY = py + 30;
        listW = pw - 16;
        listH = ph - 30 - 30;
        rows.clear();
        if (v != null) {
            Set<String> members = new HashSet<>();
            // Member UUIDs are collected first so the invite list can drop friends who already
            // belong; a missing uuid counts as the empty string.
            for (JsonObject m : Wire.objs(v, "members"))
                members.add(Wire.str(m, "uuid", ""));
            if (inviting) {
                for (JsonObject f : ng.friends())
                    if (!members.contains(Wire.str(f, "uuid", ""))) rows.add(f);
            } else
                rows.addAll(Wire.objs(v, "members"));
        }

        // A null view, meaning the client no longer knows this nest, sets neither flag, so no
        // management buttons are added.
        boolean owner = v != null && "owner".equals(Wire.str(v, "role", ""));
        boolean staff = owner || v != null && "admin".equals(Wire.str(v, "role", ""));
        int visible = listH / ROW_H;
        // Keeps scroll in 0..rows.size() - visible; with 10 rows and 6 visible the first shown row
        // is at most index 4, and when every row fits it is forced to 0.
        scroll = Math.max(0, Math.min(scroll, Math.max(0, rows.size() - visible)));

        for (int i = scroll; i < Math.min(rows.size(), scroll + visible); i++) {
            JsonObject r = rows.get(i);
            String uuid = Wire.str(r, "uuid", "");
            // Buttons sit 2 pixels below the row top that renderContent uses, which centres a
            // 20-pixel button in the 24 pixels drawn for each row.
            int y = listY + (i - scroll) * ROW_H + 2;
            // Buttons are placed right to left from this edge; after each one, right moves 24
            // pixels left so the next one sits beside it.
            int right = listX + listW - 4;

            if (inviting) {
                boolean sent = invited.contains(uuid);
                // Once a uuid is in invited, the button becomes a disabled invited label; the
                // click records the uuid and rebuilds straight away, so the button is disabled
                // before it can be pressed again.
                addRenderableWidget(PxButton.of(right - 60, y, 60, 20,
                        Component.translatable(sent ? "quadafen.nest.invited"
                                : "quadafen.button.invite"), !sent, b -> {
                    ng.send("nest_invite", m -> {
                        m.addProperty("nest", id);
                        m.addProperty("uuid", uuid);
                    });
                    invited.add(uuid);
                    rebuild();
                }).enabled(!sent).icon("icon_invite"));
                continue;
            }
            // The owner's row gets no buttons, whoever is viewing.
            if (Wire.bool(r, "owner", false)) continue;

            boolean admin = Wire.bool(r, "admin", false);
            // Owners can remove anyone else. Admins get the remove button only on rows that are
            // not admins; plain members get none.
            if (owner || staff && !admin) {
                String mname = Wire.str(r, "name", "?");
                // Removal goes through NgConfirmScreen: the callback sends removeMember only on
                // yes, and returns to this screen either way. The detail text differs when the row
                // being removed is an admin.
                addRenderableWidget(PxButton.icon(right - 20, y, "icon_cross",
                        Component.translatable("quadafen.nest.remove_member"), b -> minecraft.setScreen(
                        new NgConfirmScreen(yes -> {
                            if (yes) ng.send("nest_update", m -> {
                                m.addProperty("nest", id);
                                m.addProperty("removeMember", uuid);
                            });
                            minecraft.setScreen(this);
                        }, Component.translatable("quadafen.confirm.remove_member", mname),
                        Component.translatable(admin ? "quadafen.confirm.remove_admin_detail"
                                : "quadafen.confirm.remove_member_detail")))));
                right -= 24;
            }
            if (owner) {
                // Granting admin is sent at once, while revoking asks for confirmation first. The
                // message carries an admin object with the uuid and the opposite of the row's
                // current admin flag.
                addRenderableWidget(PxButton.icon(right - 20, y, "icon_crown",
                        Component.translatable(admin ? "quadafen.nest.admin_off"
                                : "quadafen.nest.admin_on"), b -> {
                    Runnable go = () -> ng.send("nest_update", m -> {
                        m.addProperty("nest", id);
                        JsonObject adminJson = new JsonObject();
                        adminJson.addProperty("uuid", uuid);
                        adminJson.addProperty("on", !admin);
                        m.add("admin", adminJson);
                    });
                    if (!admin) go.run();
                    else minecraft.setScreen(new NgConfirmScreen(yes -> {
                        if (yes) go.run();
                        minecraft.setScreen(this);
                    }, Component.translatable("quadafen.confirm.admin_off",
                            Wire.str(r, "name", "?")),
                            Component.translatable("quadafen.confirm.admin_off_detail")));
                }).selected(admin));
                right -= 24;

                // The permission level; each click cycles to the next one.
                int level = OpsPlan.level(Wire.num(r, "level", 0));
                PxButton op = PxButton.of(right - 44, y, 44, 20,
                        Component.translatable("quadafen.perm.level." + level),
                        level > 0, b -> ng.send("nest_update", m -> {
                            m.addProperty("nest", id);
                            m.add("grant", Hosting.grantObject(uuid, OpsPlan.next(level)));
                        }));
                op.tip(Component.translatable(ng.supports("grants") ? "quadafen.perm.tip_member"
                        : "quadafen.perm.tip_old_server"));
                op.enabled(ng.supports("grants"));
                addRenderableWidget(op);
            }
        }

        addRenderableWidget(PxButton.of(px + pw / 2 - 40, py + ph - 26, 80, 20,
                Component.translatable("quadafen.button.back"), false, b -> onClose()).icon("icon_back"));
    }

    @Override
    protected void renderContent(GuiGraphics g, int mx, int my, float pt) {
        Px.text(g, Component.translatable(inviting ? "quadafen.nest.invite_hint"
                : "quadafen.nest.members_hint"), px + 10, py + 16, NgTheme.MUTED, pw - 20);

        Atlas.draw(g, "inset", listX - 2, listY - 2, listW + 4, listH + 2);
        // With no rows, the list area shows only the empty-state message for the current mode.
        if (rows.isEmpty()) {
            Px.wrapped(g, Component.translatable(inviting ? "quadafen.nest.invite_empty"
                    : "quadafen.nest.members_empty"), px + pw / 2, listY + listH / 2 - 10,
                    listW - 40, 3, NgTheme.MUTED);
            return;
        }
        // Uses the same visible count and scroll window as build, so each drawn row lines up with
        // its buttons.
        int visible = listH / ROW_H;
        for (int i = scroll; i < Math.min(rows.size(), scroll + visible); i++) {
            JsonObject r = rows.get(i);
            int y = listY + (i - scroll) * ROW_H;
            Atlas.draw(g, "row", listX, y, listW, ROW_H - 1);
            Heads.draw(g, Wire.str(r, "uuid", ""), Wire.str(r, "name", "?"), listX + 5, y + 4);
            int tx = listX + 26;
            boolean online = Wire.bool(r, "online", false);
            Atlas.draw(g, online ? "dot_online" : "dot_offline", tx, y + 3);
            Px.text(g, Wire.str(r, "name", "?"), tx + 11, y + 3, NgTheme.INK, listW - 150);
            // The role label prefers owner, then admin, and otherwise reads friend in invite mode
            // or member in the members list; admin rows get the accent colour.
            String key = Wire.bool(r, "owner", false) ? "quadafen.nest.role.owner"
                    : Wire.bool(r, "admin", false) ? "quadafen.nest.role.admin"
                    : inviting ? "quadafen.nest.role.friend" : "quadafen.nest.role.member";
            Px.text(g, Component.translatable(key), tx, y + 13,
                    Wire.bool(r, "admin", false) ? NgTheme.ACCENT_TEXT : NgTheme.MUTED, listW - 150);
        }
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        // A positive sy (scroll up) moves one row toward the top. Only the lower bound is applied
        // here; the clamp in build caps the upper end.
        scroll = Math.max(0, scroll - (int) Math.signum(sy));
        rebuild();
        return true;
    }
}
