package dev.quadafen.client.ui;

import com.google.gson.JsonObject;

import dev.quadafen.NgConfig;
import dev.quadafen.client.Hosting;
import dev.quadafen.client.NgClient;
import dev.quadafen.common.Codes;
import dev.quadafen.common.Visibility;
import dev.quadafen.common.Wire;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.GameType;

/** Hosting screen: pick visibility, mode and limits, then open the world, or manage a running session. */
public final class HostScreen extends NgScreen {

    /**
     * Form state. While a session is live it mirrors that session and each change is pushed to
     * Hosting at once; otherwise it holds defaults that are only applied by open().
     */
    private Visibility visibility;
    private String group;
    private GameType mode;
    private boolean cheats;
    private int max;
    private boolean requests;
    /**
     * Translation key of the last failure from open(), drawn in red above the buttons; it takes
     * priority over the Nest and offline lines.
     */
    private String error;

    public HostScreen(Screen parent) {
        super(Component.translatable("quadafen.host.title"), parent, 330, 222);
        Hosting h = NgClient.get().hosting;
        if (h.active()) { // opening the screen again shows the live lobby
            visibility = h.visibility();
            group = h.group();
            mode = h.gameType();
            cheats = h.cheats();
            max = h.max();
            requests = h.requests();
        } else {
            visibility = NgConfig.VISIBILITY.get();
            // Prefill from the config: GROUP is only a default when a group exists to target.
            if (visibility == Visibility.GROUP) {
                List<JsonObject> gs = NgClient.get().groups();
                if (gs.isEmpty()) visibility = Visibility.FRIENDS;
                else group = Wire.str(gs.get(0), "id", null);
            }
            Minecraft mc = Minecraft.getInstance();
            // Falls back to SURVIVAL when there is no player game mode to copy.
            mode = mc.gameMode != null ? mc.gameMode.getPlayerMode() : GameType.SURVIVAL;
            // True only when an integrated server exists and its world allows commands.
            cheats = mc.getSingleplayerServer() != null
                    && mc.getSingleplayerServer().getWorldData().isAllowCommands();
            max = NgConfig.MAX_PLAYERS.get();
            requests = NgConfig.REQUESTS.get();
        }
    }

    /**
     * One visibility tile: icon, name, and a line that says what the option means right now. Greyed out on a Nest
     * server for anyone who isn't staff.
     */
    private class Tile extends PxButton {
        final Visibility v;

        Tile(int x, int y, int w, int h, Visibility v) {
            super(x, y, w, h, Component.translatable("quadafen.vis." + v.id()), "tile",
                    b -> pick(v));
            this.v = v;
            selected(visibility == v);
            NgClient ng = NgClient.get();
            // On a Nest server only staff may change visibility. An empty own UUID is replaced by
            // a fixed well-formed one because UUID.fromString rejects an empty string.
            if (ng.nest.hosting()
                    && !ng.nest.staffMember(UUID.fromString(ng.myUuid().isEmpty()
                            ? "00000000-0000-0000-0000-000000000000" : ng.myUuid())))
                active = false;
            tip(Component.translatable("quadafen.vis." + v.id() + ".long"));
            // With no groups the GROUP tile is disabled and shows the no-groups hint instead of
            // the long description.
            if (v == Visibility.GROUP && ng.groups().isEmpty()) {
                active = false;
                tip(Component.translatable("quadafen.vis.group.none"));
            }
        }

        @Override
        protected void renderWidget(GuiGraphics g, int mx, int my, float pt) {
            Atlas.draw(g, regionName(), getX(), getY(), width, height);
            boolean on = visibility == v;
            // Centres the 16 px icon. With pw 330 a tile is 102 wide, so the icon sits 43 px in.
            Atlas.draw(g, Px.visIcon(v), getX() + (width - 16) / 2, getY() + 5);
            Px.centered(g, getMessage(), getX() + width / 2, getY() + 24, on ? NgTheme.ACCENT_TEXT : NgTheme.INK);
            String sub = v == Visibility.GROUP
                    ? groupLine(on)
                    : Component.translatable("quadafen.vis." + v.id() + ".short").getString();
            Px.centered(g, Px.fit(sub, width - 6), getX() + width / 2, getY() + 36,
                    on ? NgTheme.ACCENT_TEXT : NgTheme.MUTED);
        }
    }

    /** The GROUP tile's second line: the selected group's name, or the generic line when not selected or unknown. */
    private String groupLine(boolean on) {
        // The group is looked up only for the selected tile; an id no longer in the list falls
        // back to the generic line.
        JsonObject grp = on ? NgClient.get().groupById(group) : null;
        return grp != null
                ? Wire.str(grp, "name", "?")
                : Component.translatable("quadafen.vis.group.short").getString();
    }

    /** Picks a tile; GROUP rotates through your groups on repeat clicks. */
    private void pick(Visibility v) {
        NgClient ng = NgClient.get();
        if (v == Visibility.GROUP) {
            List<JsonObject> gs = ng.groups();
            if (gs.isEmpty()) {
                return;
            }
            // at ends as the last index whose id matches, or -1 when the current group is null or
            // not listed.
            int at = -1;
            for (int i = 0; i < gs.size(); i++) {
                if (Wire.str(gs.get(i), "id", "").equals(group)) {
                    at = i;
                }
            }
            // Re-clicking the GROUP tile steps to the next of your groups; picking it fresh keeps the current group
            // or starts at the first.
            group = Wire.str(gs.get(visibility == Visibility.GROUP
                    ? (at + 1) % gs.size() : Math.max(0, at)), "id", null);
        } else {
            // Other visibilities carry no group, so a stale id is never sent with them.
            group = null;
        }
        visibility = v;
        Hosting h = ng.hosting;
        if (h.active()) {
            h.setVisibility(v, group);
        }
        // Tiles read selected state only when constructed, so they must be rebuilt to show the new
        // pick.
        rebuild();
    }

    @Override
    protected void build() {
        Minecraft mc = Minecraft.getInstance();
        NgClient ng = NgClient.get();
        Hosting h = ng.hosting;
        // Bottom button row: a 20 px button plus a 6 px margin above the panel's lower edge.
        int by = py + ph - 26;
        if (mc.getSingleplayerServer() == null) {
            // Not in a singleplayer world: nothing to publish, only a close button.
            addRenderableWidget(PxButton.of(px + pw / 2 - 30, by, 60, 20,
                    Component.translatable("quadafen.button.close"), false, b -> onClose()));
            return;
        }
        // Row 1: visibility tiles.
        int tw = (pw - 16 - 8) / 3;
        int tx = px + 8;
        for (Visibility v : Visibility.values()) {
            addRenderableWidget(new Tile(tx, py + 20, tw, 50, v));
            tx += tw + 4;
        }
        // Left column: game mode and cheats before opening, invite code and players once running.
        // Right column: max players, requests and hide IP. The labels are drawn in renderContent().
        int colW = (pw - 36) / 2;
        int lx = px + 12;
        int rx = px + 24 + colW;
        int y1 = py + 82;
        if (!h.active()) {
            addRenderableWidget(PxButton.of(lx + colW - 100, y1, 100, 20,
                    FriendsScreen.mode(mode.getName()), false, b -> {
                        // Cycles SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR and back; the default
                        // branch returns SPECTATOR to SURVIVAL.
                        mode = switch (mode) {
                            case SURVIVAL -> GameType.CREATIVE;
                            case CREATIVE -> GameType.ADVENTURE;
                            case ADVENTURE -> GameType.SPECTATOR;
                            default -> GameType.SURVIVAL;
                        };
                        // Rebuild so the button label shows the new mode.
                        rebuild();
                    }));
            addRenderableWidget(new PxToggle(lx, y1 + 26, colW,
                    Component.translatable("quadafen.host.cheats"), cheats, v -> cheats = v));
        } else {
            // Copy + new code beside the label; the code, count and "open as" line are drawn in renderContent().
            if (h.code() != null) {
                addRenderableWidget(PxButton.icon(lx + colW - 44, y1 + 1, "icon_copy",
                        Component.translatable("quadafen.button.copy"),
                        b -> mc.keyboardHandler.setClipboard(Codes.pretty(h.code()))));
                addRenderableWidget(PxButton.icon(lx + colW - 20, y1 + 1, "icon_refresh",
                        Component.translatable("quadafen.button.new_code"), b -> h.newCode()));
            }
            // The badge counts pending join requests from h.asks().
            addRenderableWidget(PxButton.of(lx + colW - 70, y1 + 26, 70, 20,
                    Component.translatable("quadafen.button.players"), false,
                    b -> mc.setScreen(new PlayersScreen(this))).icon("icon_people")
                    .badge(() -> h.asks().size()));
        }
        // Both buttons go through setMax, which clamps and saves the value.
        addRenderableWidget(PxButton.of(rx + colW - 60, y1, 20, 20, Component.literal("-"),
                false, b -> setMax(max - 1)));
        addRenderableWidget(PxButton.of(rx + colW - 20, y1, 20, 20, Component.literal("+"),
                false, b -> setMax(max + 1)));
        PxToggle req = new PxToggle(rx, y1 + 26, colW, Component.translatable("quadafen.host.requests"),
                requests, v -> {
                    requests = v;
                    // Saved to the config as the next default, and also pushed to a live session.
                    NgConfig.REQUESTS.set(v);
                    if (h.active()) h.setRequests(v);
                });
        req.setTooltip(Tooltip.create(
                Component.translatable("quadafen.host.requests.tip")));
        addRenderableWidget(req);
        // Hide IP is only written to the config; nothing here pushes it to a running session.
        PxToggle hide = new PxToggle(rx, y1 + 44, colW, Component.translatable("quadafen.host.hide_ip"),
                NgConfig.HIDE_IP.get(), NgConfig.HIDE_IP::set);
        hide.setTooltip(Tooltip.create(
                Component.translatable("quadafen.host.hide_ip.tip")));
        addRenderableWidget(hide);
        // Primary action: open/stop, cancel/close.
        if (!h.active()) {
            addRenderableWidget(PxButton.of(px + pw / 2 - 124, by, 120, 20,
                    Component.translatable("quadafen.button.open"), true, b -> open())
                    .icon("icon_logo"));
            addRenderableWidget(PxButton.of(px + pw / 2 + 4, by, 80, 20,
                    Component.translatable("quadafen.button.cancel"), false, b -> onClose()));
        } else {
            // On a Nest server this button saves and leaves rather than stopping.
            boolean server = ng.nest.hosting();
            boolean guests = !h.guests().isEmpty();
            addRenderableWidget(PxButton.of(px + pw / 2 - 124, by, 120, 20,
                    Component.translatable(server ? "quadafen.nest.save_leave" : "quadafen.button.stop"), false,
                    b -> {
                if (server && guests) {
                    // Server hosting with guests: pick a player to receive the world.
                    minecraft.setScreen(new LeaveServerScreen(this));
                } else if (server) {
                    // No guests: nobody to hand off to, so just leave.
                    ng.nest.leave(null, false);
                    minecraft.setScreen(null);
                } else {
                    h.stop(true);
                    onClose();
                }
            }).icon(server ? "icon_upload" : "icon_leave").color(NgTheme.RED_TEXT));
            addRenderableWidget(PxButton.of(px + pw / 2 + 4, by, 80, 20,
                    Component.translatable("quadafen.button.close"), false, b -> onClose()));
            // Hand the world straight to a guest, without taking the stop slot.
            PxButton hand = PxButton.icon(px + pw / 2 - 148, by, "icon_handoff",
                    Component.translatable("quadafen.leave.button"),
                    b -> minecraft.setScreen(new LeaveServerScreen(this)));
            // Handing off needs at least one guest and a connection.
            hand.active = guests && ng.online();
            addRenderableWidget(hand);
        }
    }

    /** Is this a Nest-server session, as opposed to the normal flow. */
    private static boolean nestSession() {
        return NgClient.get().hosting.nestId != null;
    }

    /** Renders a timestamp as a short "how long ago", clamping forward clock skew to "now" rather than a negative. */
    static Component ago(long at) {
        // Clamped at 0 so a future timestamp reads as "now". 30 s gives "now", 50 s gives 1 min
        // (the floor lifts 50/60 = 0 to 1), and 7199 s gives 1 hour.
        long s = Math.max(0, (System.currentTimeMillis() - at) / 1000);
        if (s < 45) return Component.translatable("quadafen.nest.ago.now");
        if (s < 3600) return Component.translatable("quadafen.nest.ago.min", Math.max(1, s / 60));
        return Component.translatable("quadafen.nest.ago.hour", s / 3600);
    }

    private void setMax(int n) {
        // Clamped to 2..64: setMax(1) gives 2 and setMax(65) gives 64. The value is saved to the
        // config even when no session is live.
        max = Math.max(2, Math.min(64, n));
        NgConfig.MAX_PLAYERS.set(max);
        Hosting h = NgClient.get().hosting;
        if (h.active()) {
            h.setMax(max);
        }
    }

    private void open() {
        NgClient ng = NgClient.get();
        // Checked first, so nothing is saved or attempted while offline.
        if (!ng.online()) {
            error = "quadafen.host.error.offline";
            return;
        }
        // Saved before opening, so the choice is kept as the default even if opening fails.
        NgConfig.VISIBILITY.set(visibility);
        if (ng.hosting.open(visibility, group, mode, cheats, max, requests)) {
            minecraft.setScreen(null);
            minecraft.gui.getChat().addMessage(Component.translatable("quadafen.chat.opened",
                    Component.translatable("quadafen.vis." + visibility.id())));
        } else {
            // The screen stays open and shows this error.
            error = "quadafen.host.error.publish";
        }
    }

    @Override
    protected void renderContent(GuiGraphics g, int mx, int my, float pt) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.getSingleplayerServer() == null) {
            Px.wrapped(g, Component.translatable("quadafen.host.single_only"),
                    px + pw / 2, py + ph / 2 - 10, pw - 40, 3, NgTheme.MUTED);
            return;
        }
        Hosting h = NgClient.get().hosting;
        int colW = (pw - 36) / 2;
        int y1 = py + 82;
        int lx = px + 12;
        int rx = px + 24 + colW;
        // Rule under the tiles and a divider between the two columns.
        g.fill(px + 10, y1 - 6, px + pw - 10, y1 - 5, NgTheme.LINE);
        g.fill(px + pw / 2, y1, px + pw / 2 + 1, y1 + 60, NgTheme.LINE);
        if (!h.active()) {
            Px.text(g, Component.translatable("quadafen.host.mode"),
                    lx, y1 + 6, NgTheme.INK, colW - 104);
        } else {
            Px.text(g, Component.translatable("quadafen.host.code"), lx, y1 + 1, NgTheme.MUTED, colW);
            // The invite code at 1.5x; without one, "-" for a Nest-server session and "..." otherwise.
            String code = h.code() == null
                    ? (nestSession() ? "-" : "...") : Codes.pretty(h.code());
            // Push and pop keep the 1.5x scale from applying to anything drawn after the code.
            g.pose().pushPose();
            g.pose().translate(lx, y1 + 11, 0);
            g.pose().scale(1.5f, 1.5f, 1);
            g.drawString(Px.font(), code, 0, 0, NgTheme.ACCENT_TEXT, false);
            g.pose().popPose();
            int guests = h.guests().size();
            // guests + 1 counts the host too.
            Px.text(g, Component.translatable("quadafen.host.players", guests + 1, h.max()),
                    lx, y1 + 32, NgTheme.INK, colW - 74);
            // Animated opener icon before the "open as" line.
            Atlas.draw(g, "open_" + Px.frame(4, 150), lx, y1 + 44);
            Px.text(g, Component.translatable("quadafen.host.open_as",
                    Component.translatable("quadafen.vis." + h.visibility().id())), lx + 11, y1 + 44,
                    NgTheme.ACCENT_TEXT, colW - 11);
        }
        Px.text(g, Component.translatable("quadafen.host.max"), rx, y1 + 6, NgTheme.INK, colW - 66);
        String n = String.valueOf(max);
        // Centred at colW-30, halfway between the "-" button (ending at colW-40) and the "+"
        // button (starting at colW-20).
        g.drawString(Px.font(), n, rx + colW - 30 - Px.font().width(n) / 2, y1 + 6, NgTheme.ACCENT_TEXT, false);
        if (error != null) {
            Px.centered(g, Component.translatable(error), px + pw / 2, py + ph - 40, NgTheme.RED_TEXT);
        } else if (NgClient.get().nest.hosting()) {
            // Nest server: its name and when it last saved.
            NgClient ng = NgClient.get();
            Component line = ng.nest.savePending()
                    ? Component.translatable("quadafen.nest.autosaving")
                    : Component.translatable("quadafen.nest.hosting_line", ng.nest.name());
            Atlas.draw(g, "icon_server", px + 12, py + ph - 52);
            Px.text(g, line, px + 30, py + ph - 48, NgTheme.ACCENT_TEXT, pw - 42);
            long at = ng.nest.lastSavedAt();
            // A timestamp of 0 or less means never saved.
            Component ago = at <= 0 ? Component.translatable("quadafen.nest.saved_never")
                    : Component.translatable("quadafen.nest.saved_ago", ago(at));
            // Highlighted while a save is pending.
            Px.text(g, ago, px + 30, py + ph - 38, ng.nest.savePending() ? NgTheme.ACCENT_TEXT : NgTheme.MUTED, pw - 42);
        } else if (!h.active() && !NgClient.get().online()) {
            // Not connected: say why opening won't work.
            Px.centered(g, NgClient.get().stateText(), px + pw / 2, py + ph - 40, NgTheme.RED_TEXT);
        }
    }
}
