/*
 * Edits one nest's settings by sending nest_update messages, and update makes every message name
 * the nest id before the caller's fields are added. build re-reads the nest view from NgClient on
 * each run and lays out the name field, visibility tiles, host options, join code, icon picker and
 * bottom action row from it; renderContent draws the matching labels and values at the same
 * coordinates. Most buttons change no state on the screen: they compute a new value from the view
 * read in that build and send it, so what is shown changes when a refreshed view arrives. The name
 * field and icon picker are created once and reused across rebuilds, and while the name field has
 * focus rebuildOnChange reports that no rebuild should happen.
 */
package dev.quadafen.client.ui;

import com.google.gson.JsonObject;

import dev.quadafen.client.NgClient;
import dev.quadafen.client.ServerIcons;
import dev.quadafen.common.Codes;
import dev.quadafen.common.Visibility;
import dev.quadafen.common.Wire;

import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Nest settings: name, visibility, host options, join code, icon, and the member,
 * history, delete, export and webhook actions.
 */
public final class ServerSettingsScreen extends NgScreen {
    private final String id;

    /**
     * Created on the first build that has a view and kept afterwards; rebuildOnChange also treats
     * a null field as meaning no name field exists yet.
     */
    private EditBox nameBox;
    private IconPicker picker;

    /** Auto-save cadence choices in minutes. */
    static final int[] AUTOSAVE = {1, 3, 5};

    public ServerSettingsScreen(Screen parent, String id) {
        super(Component.translatable("quadafen.nest.settings"), parent, 340, 236);
        this.id = id;
    }

    /**
     * Looked up afresh on each call, so it returns null once the client no longer knows this nest.
     */
    private JsonObject view() {
        return NgClient.get().nestById(id);
    }

    /**
     * Wraps send so that each update carries the nest id; fill adds only the fields being changed.
     */
    private void update(Consumer<JsonObject> fill) {
        NgClient.get().send("nest_update", m -> {
            m.addProperty("nest", id);
            fill.accept(m);
        });
    }

    @Override
    protected void build() {
        JsonObject v = view();
        Minecraft mc = Minecraft.getInstance();
        int by = py + ph - 26;
        // Without a view, only a back button is offered and renderContent shows the gone message.
        if (v == null) {
            addRenderableWidget(PxButton.of(px + pw / 2 - 40, by, 80, 20,
                    Component.translatable("quadafen.button.back"), false, b -> onClose())
                    .icon("icon_back"));
            return;
        }
        boolean owner = "owner".equals(Wire.str(v, "role", ""));

        // The server name. The field is kept across rebuilds so a refresh cannot
        // replace the box mid-typing.
        if (nameBox == null) {
            nameBox = new EditBox(Px.font(), 0, 0, 100, 12, Component.translatable("quadafen.nest.name"));
            nameBox.setMaxLength(48);
            nameBox.setBordered(false);
            nameBox.setTextColor(NgTheme.FIELD_TEXT);
            nameBox.setValue(Wire.str(v, "name", ""));
        }
        // Position and width are set again on every build because the field object outlives build,
        // while px and py come from the panel.
        nameBox.setX(px + 96);
        nameBox.setY(py + 37);
        nameBox.setWidth(pw - 96 - 74);
        addRenderableWidget(nameBox);
        addRenderableWidget(PxButton.of(px + pw - 66, py + 31, 56, 20,
                Component.translatable("quadafen.nest.rename"), false, b -> {
            // The name is trimmed, and an empty or blank name sends nothing.
            String n = nameBox.getValue().trim();
            if (!n.isEmpty()) update(m -> m.addProperty("name", n));
        }));

        // Who may see this server. Group needs at least one group and the owner role.
        Visibility vis = Visibility.of(Wire.str(v, "visibility", "friends"), Visibility.FRIENDS);
        // Tile width leaves 8 pixels of margin on each side and two 4-pixel gaps, which fits three
        // tiles in one row.
        int tw = (pw - 16 - 8) / 3;
        int tx = px + 8;
        List<JsonObject> mine = NgClient.get().groups();
        String current = Wire.str(v, "group", null);
        for (Visibility option : Visibility.values()) {
            Component label = Component.translatable("quadafen.vis." + option.id());
            // While the nest is group-visible, the group tile shows that group's name, fitted to
            // the tile width minus 26 pixels, in place of the generic label.
            if (option == Visibility.GROUP && vis == option) {
                String gname = Wire.str(v, "groupName", null);
                if (gname != null) label = Component.literal(Px.fit(gname, tw - 26));
            }
            PxButton t = new PxButton(tx, py + 56, tw, 22, label, "tile", b -> {
                if (option != Visibility.GROUP) {
                    update(m -> m.addProperty("visibility", option.id()));
                    return;
                }
                // Second click cycles to the next group, so a player with several can
                // reach all of them.
                int at = -1;
                for (int i = 0; i < mine.size(); i++)
                    if (Wire.str(mine.get(i), "id", "").equals(current)) at = i;
                String pick = Wire.str(mine.get(vis == option ? (at + 1) % mine.size() : Math.max(0, at)), "id", "");
                update(m -> {
                    m.addProperty("visibility", option.id());
                    m.addProperty("group", pick);
                });
            }).selected(vis == option).icon(Px.visIcon(option))
                    .tip(Component.translatable("quadafen.nest.vis." + option.id()));
            // Disabling the tile when the player has no groups also keeps the click from reaching
            // mine.get and a modulo by a size of zero. Non-owners still see the tile but cannot
            // pick it.
            if (option == Visibility.GROUP && (mine.isEmpty() || !owner))
                t.enabled(false).tip(Component.translatable(mine.isEmpty()
                        ? "quadafen.vis.group.none" : "quadafen.vis.group.owner_only"));
            addRenderableWidget(t);
            tx += tw + 4;
        }

        // The host options, in two columns.
        int colW = (pw - 36) / 2;
        // Two columns, each (pw - 36) / 2 wide: a 12-pixel margin, the left column, a 12-pixel
        // gap, the right column and another 12-pixel margin.
        int lx = px + 12, rx = px + 24 + colW;
        int y1 = py + 86;

        int max = Wire.num(v, "max", 8);
        // Both buttons take the new value from max as read in this build and clamp it to 2..64, so
        // a click on plus at 64 sends 64 again. Repeated clicks before the view refreshes send the
        // same value.
        addRenderableWidget(PxButton.of(lx + colW - 60, y1, 20, 20, Component.literal("-"), false,
                b -> update(m -> m.addProperty("max", Math.max(2, max - 1)))));
        addRenderableWidget(PxButton.of(lx + colW - 20, y1, 20, 20, Component.literal("+"), false,
                b -> update(m -> m.addProperty("max", Math.min(64, max + 1)))));
        String mode = Wire.str(v, "mode", "survival");
        addRenderableWidget(PxButton.of(rx + colW - 90, y1, 90, 20, FriendsScreen.mode(mode), false,
                b -> {
                    // An unknown mode gives index -1, and (-1 + 1) % 4 selects survival.
                    int i = Arrays.asList(MODES).indexOf(mode);
                    update(m -> m.addProperty("mode", MODES[(i + 1) % MODES.length]));
                }));

        int y2 = y1 + 24;
        addRenderableWidget(new PxToggle(lx, y2 + 3, colW, Component.translatable("quadafen.host.cheats"),
                Wire.bool(v, "cheats", false), on -> update(m -> m.addProperty("cheats", on))));
        int auto = Wire.num(v, "autosave", 3);
        addRenderableWidget(PxButton.of(rx + colW - 90, y2, 90, 20, autosaveLabel(auto), false,
                b -> update(m -> {
                    // The current autosave value is looked up in AUTOSAVE: 5 is at index 2 and
                    // wraps to 1 minute, while a value not in the list leaves i at 3, and (3 + 1)
                    // % 3 gives 3 minutes.
                    int i = 0;
                    while (i < AUTOSAVE.length && AUTOSAVE[i] != auto) i++;
                    m.addProperty("autosave", AUTOSAVE[(i + 1) % AUTOSAVE.length]);
                })).tip(Component.translatable("quadafen.nest.autosave.tip")));

        int y3 = y2 + 26;
        String code = Wire.str(v, "code", null);
        // The copy and new-code buttons exist only when the view has a code; copy puts the
        // Codes.pretty form on the clipboard, the same form renderContent shows.
        if (code != null) {
            addRenderableWidget(PxButton.icon(lx + colW - 44, y3, "icon_copy",
                    Component.translatable("quadafen.button.copy"),
                    b -> mc.keyboardHandler.setClipboard(Codes.pretty(code))));
            addRenderableWidget(PxButton.icon(lx + colW - 20, y3, "icon_refresh",
                    Component.translatable("quadafen.button.new_code"),
                    b -> update(m -> m.addProperty("newCode", true))));
        }
        // Opens the members screen in invite mode, with this screen as its parent.
        addRenderableWidget(PxButton.of(rx, y3, colW, 20,
                Component.translatable("quadafen.nest.invite_friends"), false,
                b -> mc.setScreen(new ServerMembersScreen(this, id, true))).icon("icon_invite"));

        // The icon picker, for owners and admins when the server supports icons.
        NgClient ng = NgClient.get();
        // The picker gets the selected icon through its supplier, which re-reads the view and
        // returns -1 once the nest is gone. The picker is built once, and only its widgets are
        // added again on each build.
        if (ng.nest.iconsSupported()
                && ("owner".equals(Wire.str(v, "role", "")) || "admin".equals(Wire.str(v, "role", "")))) {
            if (picker == null) picker = new IconPicker(() -> {
                JsonObject now = view();
                return now == null ? -1 : ServerIcons.indexOf(now);
            }, idx -> ng.nest.setIcon(id, idx));
            picker.widgets(px + (pw - 286) / 2, py + 172, c -> addRenderableWidget(c));
        }

        // Bottom row: navigation on the left, the danger action on the trail.
        int x = px + 8;
        addRenderableWidget(PxButton.of(x, by, 80, 20, Component.translatable("quadafen.nest.members"),
                false, b -> mc.setScreen(new ServerMembersScreen(this, id, false))).icon("icon_people"));
        x += 84;
        addRenderableWidget(PxButton.of(x, by, 70, 20, Component.translatable("quadafen.nest.history"),
                false, b -> mc.setScreen(new ServerVersionsScreen(this, id))).icon("icon_history"));
        x += 74;
        if (owner) {
            // Delete is shown only to owners and is enabled only in the idle, empty or locked
            // states; in any other state it stays visible with the busy text.
            boolean idle = "idle".equals(Wire.str(v, "state", ""))
                    || "empty".equals(Wire.str(v, "state", ""))
                    || "locked".equals(Wire.str(v, "state", ""));
            addRenderableWidget(PxButton.icon(x, by, "icon_trash",
                    Component.translatable(idle ? "quadafen.nest.delete" : "quadafen.nest.delete_busy"),
                    b -> mc.setScreen(new ServerDeleteScreen(this, parent, id,
                            Wire.str(v, "name", "?")))).enabled(idle));
            x += 24;
        }
        // A server with no version yet has nothing to download, so the button stays
        // disabled instead of offering a file that cannot exist.
        addRenderableWidget(PxButton.icon(x, by, "icon_download",
                Component.translatable("quadafen.export.button"),
                b -> mc.setScreen(new ServerDownloadScreen(this, id, 0, null)))
                .enabled(Wire.num(v, "version", 0) > 0));
        x += 24;
        // Webhook broadcast, owner only; disabled while the server is locked.
        if (owner && ng.supports("webhook"))
            addRenderableWidget(PxButton.icon(x, by, "icon_broadcast",
                    Component.translatable("quadafen.webhook.tip"), b ->
                    mc.setScreen(new WebhookScreen(this, id, null, Wire.str(v, "name", "?"))))
                    .enabled(!Wire.bool(v, "locked", false)));
        // While locked, grey out everything above the bottom row.
        if (Wire.bool(v, "locked", false))
            for (GuiEventListener c : children())
                if (c instanceof AbstractWidget w && w.getY() < by)
                    w.active = false;
        // Close is added after the locked sweep, and it sits on the bottom row at by, which the
        // sweep's y < by test excludes. The whole bottom row therefore stays active.
        addRenderableWidget(PxButton.of(px + pw - 58, by, 50, 20, Component.translatable("quadafen.button.close"),
                false, b -> onClose()));
    }

    /**
     * Values of zero or below read as off; AUTOSAVE holds no such value, so off can only come from
     * the view.
     */
    static Component autosaveLabel(int minutes) {
        return minutes <= 0 ? Component.translatable("quadafen.nest.autosave.off")
                : Component.translatable("quadafen.nest.autosave.every", minutes);
    }

    /**
     * Order decides the mode cycle: a click steps to the next entry and wraps from spectator to
     * survival.
     */
    private static final String[] MODES = {"survival", "creative", "adventure", "spectator"};

    /** The rename field blocks the refresh that would otherwise wipe what you are typing. */
    @Override
    protected boolean rebuildOnChange() {
        // Also returns true when no name field exists yet, as on a screen whose nest view was
        // missing.
        return nameBox == null || !nameBox.isFocused();
    }

    @Override
    protected void renderContent(GuiGraphics g, int mx, int my, float pt) {
        JsonObject v = view();
        if (v == null) {
            Px.wrapped(g, Component.translatable("quadafen.nest.gone"), px + pw / 2, py + ph / 2,
                    pw - 40, 3, NgTheme.MUTED);
            return;
        }
        // The current icon, and the picker.
        ServerIcons.draw(g, v, px + pw - 26, py + 8, 16);
        // The picker is drawn 12 pixels above where build placed its widgets.
        if (picker != null) picker.render(g, px + (pw - 286) / 2, py + 160, 286);

        // Info line.
        JsonObject owner = Wire.obj(v, "owner");
        Component info = Component.translatable("quadafen.nest.info",
                owner == null ? "?" : Wire.str(owner, "name", "?"),
                NestProgressScreen.mb(Wire.lnum(v, "size", 0L)),
                Wire.num(v, "version", 0));
        Px.text(g, info, px + 10, py + 17, NgTheme.MUTED, pw - 40);

        Px.text(g, Component.translatable("quadafen.nest.name"), px + 12, py + 37, NgTheme.INK, 80);
        // The field background is drawn 4 pixels left of and 5 pixels above the borderless
        // EditBox, and uses a different sprite while the box has focus.
        Atlas.draw(g, nameBox != null && nameBox.isFocused() ? "field_focus" : "field",
                px + 92, py + 32, pw - 92 - 70, 18);

        int colW = (pw - 36) / 2;
        int lx = px + 12, rx = px + 24 + colW, y1 = py + 86;
        Px.text(g, Component.translatable("quadafen.host.max"), lx, y1 + 6, NgTheme.INK, colW - 66);
        String n = String.valueOf(Wire.num(v, "max", 8));
        // The number is centred at colW - 30 from the column start, halfway between the minus
        // button, which ends at colW - 40, and the plus button, which starts at colW - 20.
        g.drawString(Px.font(), n, lx + colW - 30 - Px.font().width(n) / 2, y1 + 6, NgTheme.ACCENT_TEXT, false);

        Px.text(g, Component.translatable("quadafen.host.mode"), rx, y1 + 6, NgTheme.INK, colW - 94);
        Px.text(g, Component.translatable("quadafen.nest.autosave"), rx, y1 + 30, NgTheme.INK, colW - 94);
        // The join code, if there is one.
        String code = Wire.str(v, "code", null);
        if (code != null) {
            Px.text(g, Component.translatable("quadafen.host.code"), lx, y1 + 56, NgTheme.MUTED, colW - 50);
            g.drawString(Px.font(), Codes.pretty(code), lx + 64, y1 + 56, NgTheme.ACCENT_TEXT, false);
        }

        // A locked nest that is not hosting shows the locked warning. Otherwise, any state other
        // than idle, with a missing state counted as idle, shows who is hosting, or "?" if no host
        // name is given.
        if (Wire.bool(v, "locked", false)
                && !"hosting".equals(Wire.str(v, "state", "")))
            Px.wrapped(g, Component.translatable("quadafen.nest.settings_locked"),
                    px + pw / 2, py + ph - 44, pw - 30, 2, NgTheme.RED_TEXT);
        else if (!"idle".equals(Wire.str(v, "state", "idle"))) {
            JsonObject host = Wire.obj(v, "host");
            Px.centered(g, Component.translatable("quadafen.nest.settings_live",
                    host == null ? "?" : Wire.str(host, "name", "?")),
                    px + pw / 2, py + ph - 40, NgTheme.ACCENT_TEXT);
        }
    }
}
