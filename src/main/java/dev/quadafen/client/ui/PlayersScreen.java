/*
 * Lists the hosted world's guests, pending join requests and invitable online friends as
 * fixed-height rows, each with its own action buttons. build() puts everything into one rows list:
 * a String is a section header key, a ServerPlayer is a guest, a JsonObject with "req" is a join
 * request, and any other JsonObject is a friend. renderContent() then draws the same list by
 * index, so the widgets and the drawn rows line up. The screen rebuilds when client state changes,
 * through NgScreen, and also every 20 ticks; block, kick and permission actions push that periodic
 * rebuild further out.
 */
package dev.quadafen.client.ui;

import com.google.gson.JsonObject;

import dev.quadafen.client.Hosting;
import dev.quadafen.client.NestPerms;
import dev.quadafen.client.NgClient;
import dev.quadafen.common.Wire;
import dev.quadafen.common.net.Tunnel;
import dev.quadafen.common.perm.OpsPlan;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Who is in the world: each guest as a row with the head, a name and the
 * connection path they use, followed by pending join requests and online
 * friends who can be invited.
 */
public final class PlayersScreen extends NgScreen {
    /**
     * Row pitch shared by widget placement and drawing; the list shows listH / ROW_H rows, headers
     * included.
     */
    private static final int ROW_H = 25;

    private final List<Object> rows = new ArrayList<>(); // String=header, else row
    /**
     * List area inside the panel, set in build() and read again by renderContent().
     */
    private int listX, listY, listW, listH;
    /**
     * Ticks since the last periodic rebuild; rebuildSoon() sets it negative to postpone the next
     * one.
     */
    private int tickCount;

    public PlayersScreen(Screen parent) {
        super(Component.translatable("quadafen.players.title"), parent, 320, 222);
    }

    @Override
    protected void build() {
        NgClient ng = NgClient.get();
        Hosting h = ng.hosting;
        // NgScreen.init() sets the panel bounds right before calling build(), so the list is laid
        // out from them here, and the bottom 30 pixels are left for the Back button.
        listX = px + 8;
        listY = py + 18;
        listW = pw - 16;
        listH = ph - 18 - 30;
        rows.clear();
        // The in-world header is always added, even with no guests; the empty message in
        // renderContent relies on a list of just this one row.
        rows.add("quadafen.section.in_world");
        rows.addAll(h.guests());
        if (!h.asks().isEmpty()) {
            rows.add("quadafen.section.join_requests");
            rows.addAll(h.asks());
        }
        // Online friends who are not in any world and not here, offered as invites.
        List<JsonObject> invitable = new ArrayList<>();
        // Guests are excluded by their UUID string, so nobody is offered an invite to the world
        // they are already in.
        Set<String> inWorld = new HashSet<>();
        for (ServerPlayer p : h.guests()) inWorld.add(p.getUUID().toString());
        for (JsonObject f : ng.friends()) {
            // A friend qualifies only when marked online and carrying no world object; a missing
            // online field counts as offline.
            if (Wire.bool(f, "online", false) && Wire.obj(f, "world") == null
                    && !inWorld.contains(Wire.str(f, "uuid", ""))) invitable.add(f);
        }
        if (!invitable.isEmpty()) {
            rows.add("quadafen.section.invite");
            rows.addAll(invitable);
        }
        // Rows that do not fit are dropped from the end, with no scrolling. When the panel gets
        // its full 222 height, listH is 222 - 48 = 174, and 174 / 25 gives 6 rows, headers
        // included.
        int visible = listH / ROW_H;
        while (rows.size() > visible) rows.remove(rows.size() - 1);
        for (int i = 0; i < rows.size(); i++) {
            Object r = rows.get(i);
            // Buttons sit 2 pixels down into the row; right is the inner right edge, and each
            // row's buttons are offset leftward from it.
            int y = listY + i * ROW_H + 2;
            int right = listX + listW - 3;
            if (r instanceof ServerPlayer p) {
                String pname = p.getGameProfile().getName();
                // From right to left, a guest row gets block, kick (60 wide), the name editor, and
                // the permission level (44 wide, ending at right - 156); the name text is clipped
                // to listW - 200 to stay clear of them.
                addRenderableWidget(PxButton.icon(right - 20, y, "icon_block",
                        Component.translatable("quadafen.button.block"), b ->
                        minecraft.setScreen(new NgConfirmScreen(yes -> {
                            // Whatever the answer, this screen is shown again and the periodic
                            // refresh is pushed back, the same as for kick below.
                            if (yes) h.kick(p.getUUID(), true);
                            minecraft.setScreen(this);
                            rebuildSoon();
                        }, Component.translatable("quadafen.confirm.block", pname),
                                Component.translatable("quadafen.confirm.block_detail")))));
                addRenderableWidget(PxButton.of(right - 84, y, 60, 20,
                        Component.translatable("quadafen.button.kick"), false, b ->
                        minecraft.setScreen(new NgConfirmScreen(yes -> {
                            if (yes) h.kick(p.getUUID(), false);
                            minecraft.setScreen(this);
                            rebuildSoon();
                        }, Component.translatable("quadafen.confirm.kick", pname),
                                Component.translatable("quadafen.confirm.kick_detail"))))
                        .icon("icon_kick"));
                // Opens the name editor for this guest.
                addRenderableWidget(PxButton.icon(right - 108, y, "icon_crown",
                        Component.translatable("quadafen.names.button"), b ->
                        minecraft.setScreen(new NameEditScreen(this, p.getUUID(),
                                p.getGameProfile().getName()))));
                // Permission level: each click moves the guest to the next level.
                // On a server world only its owner may change it; on a local
                // world it needs cheats on.
                int level = NestPerms.levelOf(p.getUUID());
                // A non-null nestId marks a server world, where only its owner may grant; on a
                // local world, granting follows the cheats setting.
                boolean server = h.nestId != null;
                boolean mayGrant = server ? isServerOwner(ng) : h.cheats();
                PxButton op = PxButton.of(right - 156, y, 44, 20,
                        Component.translatable("quadafen.perm.level." + level),
                        level > 0, b -> {
                            // level was captured when this button was built. The immediate
                            // rebuild() makes a new button from what NestPerms reports now, and
                            // the postponed periodic rebuild picks up a change that lands later.
                            h.grant(p.getUUID(), OpsPlan.next(level));
                            // Refresh now, and again a little later.
                            rebuildSoon();
                            rebuild();
                        })
                        .enabled(mayGrant);
                // Server worlds and cheats-off local worlds get different tooltip keys, explaining
                // why the button is disabled.
                op.tip(Component.translatable(!mayGrant
                        ? (server ? "quadafen.perm.tip_server" : "quadafen.perm.tip_off")
                        : "quadafen.perm.tip"));
                addRenderableWidget(op);
            } else if (r instanceof JsonObject o && o.has("req")) {
                // Join requests get Deny at the far right and Allow to its left; denying passes
                // "declined" as the third argument, while allowing passes null.
                addRenderableWidget(PxButton.of(right - 40, y, 40, 20,
                        Component.translatable("quadafen.button.deny"), false,
                        b -> h.answer(o, false, "declined")));
                addRenderableWidget(PxButton.of(right - 84, y, 42, 20,
                        Component.translatable("quadafen.button.allow"), true,
                        b -> h.answer(o, true, null)));
            } else if (r instanceof JsonObject inv) {
                // Any other JsonObject row is an invitable friend, and the invite is sent with the
                // UUID string from its uuid field.
                addRenderableWidget(PxButton.of(right - 56, y, 56, 20,
                        Component.translatable("quadafen.button.invite"), true,
                        b -> h.invite(Wire.str(inv, "uuid", ""))).icon("icon_invite"));
            }
        }
        addRenderableWidget(PxButton.of(px + pw / 2 - 40, py + ph - 26, 80, 20,
                Component.translatable("quadafen.button.back"), false, b -> onClose())
                .icon("icon_back"));
    }

    /** Does this player own the server world being hosted? */
    private static boolean isServerOwner(NgClient ng) {
        // Looks up the hosted nest by its ID and compares its owner's UUID with this client's; a
        // missing nest or owner yields false.
        JsonObject v = ng.nestAnywhere(ng.hosting.nestId);
        JsonObject owner = v == null ? null : Wire.obj(v, "owner");
        return owner != null && ng.myUuid().equals(Wire.str(owner, "uuid", ""));
    }

    /** Restarts the periodic refresh with a longer wait. */
    private void rebuildSoon() {
        // Starting from -10, the counter takes 30 ticks to reach 20, instead of the usual 20.
        tickCount = -10;
    }

    @Override
    public void tick() {
        // super.tick() may already rebuild because the client version changed; the counter below
        // runs either way, so both rebuilds can happen on one tick.
        super.tick();
        // Guests join, leave, and switch paths outside our events; cheap refresh.
        if (++tickCount >= 20) {
            tickCount = 0;
            rebuild();
        }
    }

    @Override
    protected void renderContent(GuiGraphics g, int mouseX, int mouseY, float partial) {
        Hosting h = NgClient.get().hosting;

        // NgScreen draws this before the widgets, so the inset and the rows lie under the buttons
        // built for the same indexes.
        Atlas.draw(g, "inset", listX - 2, listY - 2, listW + 4, listH + 2);

        for (int i = 0; i < rows.size(); i++) {
            Object r = rows.get(i);
            int y = listY + i * ROW_H;
            // Header rows show the translated key with a hairline under it and get no row art.
            if (r instanceof String key) {
                Px.text(g, Component.translatable(key), listX + 4, y + 12,
                        NgTheme.ACCENT_TEXT, listW - 8);
                g.fill(listX + 4, y + 22, listX + listW - 4, y + 23, NgTheme.LINE);
                continue;
            }
            // The row art is ROW_H - 1 tall, leaving a 1-pixel gap between rows; text starts at
            // listX + 26, right of the head drawn at listX + 5.
            Atlas.draw(g, "row", listX, y, listW, ROW_H - 1);
            int tx = listX + 26;

            if (r instanceof ServerPlayer p) {
                Heads.draw(g, p.getUUID().toString(), p.getGameProfile().getName(), listX + 5, y + 4);
                Px.text(g, p.getGameProfile().getName(), tx, y + 3, NgTheme.INK, listW - 200);
                // Hosting supplies the connection path by UUID; a null path shows the unknown
                // label in the disabled color.
                Tunnel.Path path = h.pathOf(p.getUUID());
                if (path != null) {
                    Atlas.draw(g, "path_" + path.id(), tx, y + 12);
                    Px.text(g, Component.translatable("quadafen.path." + path.id()), tx + 14, y + 14,
                            NgTheme.MUTED, listW - 190);
                } else {
                    Px.text(g, Component.translatable("quadafen.path.unknown"), tx, y + 14,
                            NgTheme.DISABLED, listW - 180);
                }
            } else if (r instanceof JsonObject o) {
                Heads.draw(g, Wire.str(o, "uuid", ""), Wire.str(o, "name", "?"), listX + 5, y + 4);
                Px.text(g, Wire.str(o, "name", "?"), tx, y + 3, NgTheme.INK, listW - 130);
                // Requests show a fixed asks label; friends show a status key built from their
                // state field, with menu as the default.
                Px.text(g, Component.translatable(o.has("req") ? "quadafen.row.asks"
                            : "quadafen.status." + Wire.str(o, "state", "menu")), tx, y + 14,
                        o.has("req") ? NgTheme.ACCENT_TEXT : NgTheme.MUTED, listW - 130);
            }
        }

        // rows.size() <= 1 means only the in-world header is left, so there are no requests or
        // invites either; the message wraps to at most 3 lines.
        if (h.guests().isEmpty() && rows.size() <= 1) {
            Px.wrapped(g, Component.translatable("quadafen.players.empty"),
                    px + pw / 2, listY + 40, listW - 40, 3, NgTheme.MUTED);
        }
    }

}
