/*
 * Two-step world-to-nest flow. The constructor asynchronously loads local world summaries into
 * worlds, and while picked is null build and renderContent show them as a scrollable list. Picking
 * one switches both methods to a form with a name box, visibility tiles, an optional icon picker
 * and a create button. go hands the chosen world, name, visibility, group and icon to NgClient's
 * nest. noSlot blocks creation and adds links to SlotsScreen. build sets the list layout fields
 * that renderContent and scrolling read.
 */
package dev.quadafen.client.ui;

import com.google.gson.JsonObject;

import dev.quadafen.NgConfig;
import dev.quadafen.client.NgClient;
import dev.quadafen.common.Visibility;
import dev.quadafen.common.Wire;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.storage.LevelSummary;

/** Lists local worlds; once one is picked, asks for a name,
 *  visibility and icon before creating a nest from it. */
public final class CreateServerScreen extends NgScreen {

    /**
     * Rows are 20 px buttons spaced 22 px apart, leaving a 2 px gap.
     */
    private static final int ROW_H = 22;

    /**
     * Only filled inside the mc.execute callback, on the client thread, then followed by a
     * rebuild.
     */
    private final List<LevelSummary> worlds = new ArrayList<>();
    private boolean loading = true;
    private String loadError;
    private LevelSummary picked;
    /**
     * Starts at -1 and changes only through the IconPicker setter; go passes it unchanged to
     * iconForNext.
     */
    private int icon = -1;
    private IconPicker picker;
    private EditBox nameBox;
    /**
     * FRIENDS unless the user has groups, in which case the constructor switches to GROUP.
     */
    private Visibility visibility = Visibility.FRIENDS;
    /**
     * Group id, used only while visibility is GROUP; picking any other tile sets it to null.
     */
    private String group;
    /**
     * Index of the first visible world row, clamped in build.
     */
    private int scroll;
    private int listX;
    private int listY;   // first row
    private int listW;
    private int listH;

    /** True when slots are required and none allows creating another
     *  nest. */
    private static boolean noSlot() {
        NgClient ng = NgClient.get();
        if (!ng.slotsRequired()) return false;
        JsonObject s = ng.slots();
        return s == null || !Wire.bool(s, "canCreate", true);
    }

    public CreateServerScreen(Screen parent) {
        super(Component.translatable("quadafen.nest.create_title"), parent, 340, 236);
        // Default to the first group when there is one.
        List<JsonObject> mine = NgClient.get().groups();
        if (!mine.isEmpty()) {
            visibility = Visibility.GROUP;
            // Preselects the first group's id.
            group = Wire.str(mine.get(0), "id", null);
        }
        Minecraft mc = Minecraft.getInstance();
        try {
            // The load runs asynchronously; the callback switches onto the client thread via
            // mc.execute before touching fields and rebuilding.
            mc.getLevelSource().loadLevelSummaries(mc.getLevelSource().findLevelCandidates())
                    .whenComplete((list, err) -> mc.execute(() -> {
                        loading = false;
                        // The error is kept as text and drawn in place of the list.
                        if (err != null) loadError = err.toString();
                        else {
                            for (LevelSummary s : list) {
                                // Skip our own worlds and anything locked
                                // or disabled.
                                if (s.getLevelId().startsWith("quadafen-")
                                        || s.isLocked()
                                        || s.isDisabled()) continue;
                                worlds.add(s);
                            }
                        }
                        rebuild();
                    }));
        } catch (Exception e) {
            // Covers failures thrown while starting the load, before any future exists.
            loading = false;
            loadError = e.toString();
        }
    }

    @Override
    protected void build() {
        listX = px + 8;
        listY = py + 30;
        listW = pw - 16;
        int by = py + ph - 26;
        if (picked == null) {
            // Panel height minus the 30 px header and the 32 px button strip. Example: ph 236
            // gives listH 174, and 174 / 22 = 7 visible rows.
            listH = ph - 30 - 32;
            int visible = listH / ROW_H;
            // Keeps scroll within 0..size - visible: 10 worlds and 7 visible allow 0 to 3, and
            // fewer worlds than rows force 0.
            scroll = Math.max(0, Math.min(scroll, Math.max(0, worlds.size() - visible)));
            for (int i = scroll; i < Math.min(worlds.size(), scroll + visible); i++) {
                LevelSummary s = worlds.get(i);
                int y = listY + (i - scroll) * ROW_H;
                // Rows have empty labels; renderContent draws the name and info at the same
                // coordinates.
                addRenderableWidget(new PxButton(listX, y, listW, 20, Component.empty(),
                        "row", b -> pick(s)));
            }
            if (noSlot()) {
                // Without a free slot, point at the slots screen.
                addRenderableWidget(PxButton.of(px + pw / 2 - 124, by, 150, 20,
                        Component.translatable("quadafen.nest.no_slot.go"), true,
                        b -> minecraft.setScreen(new SlotsScreen(this, null)))
                        .icon("icon_key"));
                addRenderableWidget(PxButton.of(px + pw / 2 + 30, by, 94, 20,
                        Component.translatable("quadafen.button.back"), false,
                        b -> onClose()).icon("icon_back"));
            } else {
                addRenderableWidget(PxButton.of(px + pw / 2 - 40, by, 80, 20,
                        Component.translatable("quadafen.button.back"), false,
                        b -> onClose()).icon("icon_back"));
            }
            return;
        }
        // Name + visibility + confirm.
        if (nameBox == null) {
            // Built once per pick and prefilled with the level name; pick and Back reset nameBox
            // to null, so the next pick is prefilled again.
            nameBox = new EditBox(Px.font(), 0, 0, 100, 12, Component.translatable("quadafen.nest.name"));
            nameBox.setMaxLength(48);
            nameBox.setBordered(false);
            nameBox.setTextColor(NgTheme.FIELD_TEXT);
            nameBox.setValue(picked.getLevelName());
        }
        nameBox.setX(px + 100);
        nameBox.setY(py + 50);
        nameBox.setWidth(pw - 120);
        addRenderableWidget(nameBox);

        // One tile per visibility option.
        int tw = (pw - 16 - 8) / 3;
        int tx = px + 8;
        List<JsonObject> mine = NgClient.get().groups();
        for (Visibility v : Visibility.values()) {
            // The selected group tile shows the group's name.
            Component label = Component.translatable("quadafen.vis." + v.id());
            if (v == Visibility.GROUP && visibility == v) {
                JsonObject gj = NgClient.get().groupById(group);
                if (gj != null) label = Component.literal(Px.fit(
                        Wire.str(gj, "name", "?"), tw - 26));
            }
            PxButton t = new PxButton(tx, py + 72, tw, 34, label, "tile", b -> {
                // i is the current group's index, or -1 if not found. If GROUP is already selected
                // the click moves to i + 1, wrapping (index 2 of 3 goes to 0). Otherwise it keeps
                // the current group, or takes the first when none matches.
                if (v == Visibility.GROUP) {
                    // Clicking the selected group tile cycles to the next group.
                    int i = -1;
                    for (int k = 0; k < mine.size(); k++) {
                        if (Wire.str(mine.get(k), "id", "").equals(group)) i = k;
                    }
                    group = Wire.str(mine.get((visibility == v ? i + 1 : Math.max(0, i))
                            % mine.size()), "id", null);
                } else group = null;
                visibility = v;
                rebuild();
            }).selected(visibility == v).icon(Px.visIcon(v))
                    .tip(Component.translatable("quadafen.nest.vis." + v.id()));
            // With no groups, the GROUP tile is disabled and its tip explains why.
            if (v == Visibility.GROUP && mine.isEmpty()) {
                t.enabled(false).tip(Component.translatable("quadafen.vis.group.none"));
            }
            addRenderableWidget(t);
            tx += tw + 4;
        }

        // Icon picker, when icons are supported.
        if (NgClient.get().nest.iconsSupported()) {
            // Kept across rebuilds and tied to the icon field through the getter and setter
            // lambdas.
            if (picker == null) {
                picker = new IconPicker(() -> icon, idx -> icon = idx);
            }
            // Centred on the 286 px picker width.
            picker.widgets(px + (pw - 286) / 2, py + 165,
                    c -> addRenderableWidget(c));
        }
        // Create is enabled only while online and a slot is free.
        addRenderableWidget(PxButton.of(px + pw / 2 - 124, by, 120, 20,
                Component.translatable("quadafen.nest.create_go"), true, b -> go())
                .icon("icon_upload").enabled(NgClient.get().online() && !noSlot()));
        // Without a free slot, also offer the slots screen in the body.
        if (noSlot()) {
            addRenderableWidget(PxButton.of(px + 12, py + 120, pw - 24, 20,
                    Component.translatable("quadafen.nest.no_slot.go"), true,
                    b -> minecraft.setScreen(new SlotsScreen(this, null))).icon("icon_key"));
        }
        // Back returns to the world list by clearing the pick and the name box.
        addRenderableWidget(PxButton.of(px + pw / 2 + 4, by, 80, 20,
                Component.translatable("quadafen.button.back"), false,
                b -> { picked = null; nameBox = null; rebuild(); }).icon("icon_back"));
    }

    private void pick(LevelSummary s) {
        picked = s;
        nameBox = null;
        rebuild();
    }

    private void go() {
        // A blank name falls back to the world's own level name.
        String name = nameBox.getValue().trim().isEmpty() ? picked.getLevelName()
                : nameBox.getValue().trim();
        // Stores the chosen visibility in the config.
        NgConfig.VISIBILITY.set(visibility);
        // The icon is handed over before create so it applies to this new nest.
        NgClient.get().nest.iconForNext(icon);
        NgClient.get().nest.create(picked.getLevelId(), name, visibility, group,
                picked.getGameMode(),
                picked.hasCommands());
    }

    @Override
    protected void renderContent(GuiGraphics g, int mouseX, int mouseY, float partial) {
        int cx = px + pw / 2;
        if (picked == null) {
            if (noSlot()) {
                Px.text(g, Component.translatable("quadafen.nest.no_slot.short"),
                        px + 10, py + 16, NgTheme.RED_TEXT, pw - 20);
            } else {
                Px.text(g, Component.translatable("quadafen.nest.pick_world"),
                        px + 10, py + 16, NgTheme.MUTED, pw - 20);
            }
            if (loading) Px.centered(g, Component.translatable("quadafen.nest.loading"),
                    cx, py + ph / 2, NgTheme.MUTED);
            else if (loadError != null) Px.wrapped(g, Component.literal(loadError),
                    cx, py + ph / 2, pw - 40, 3, NgTheme.RED_TEXT);
            else if (worlds.isEmpty()) Px.wrapped(g, Component.translatable("quadafen.nest.no_worlds"),
                    cx, py + ph / 2 - 10, pw - 40, 3, NgTheme.MUTED);
            // Mirrors build's row layout and relies on listH having been set there.
            int visible = listH / ROW_H;
            for (int i = scroll; i < Math.min(worlds.size(), scroll + visible); i++) {
                LevelSummary s = worlds.get(i);
                int y = listY + (i - scroll) * ROW_H;
                // Mode and last played, right‑aligned after the world name.
                String info = FriendsScreen.mode(s.getGameMode().getName()).getString()
                        + "  " + FriendsScreen.when(s.getLastPlayed());
                // The info width is measured first so the world name is clipped to the space left
                // beside it.
                int iw = Px.font().width(info);
                g.drawString(Px.font(), info, listX + listW - 8 - iw, y + 6, NgTheme.MUTED, false);
                Px.text(g, s.getLevelName(), listX + 8, y + 6, NgTheme.INK, listW - 24 - iw);
            }
            return;
        }
        Px.text(g, Component.translatable("quadafen.nest.from_world", picked.getLevelName()),
                px + 10, py + 18, NgTheme.ACCENT_TEXT, pw - 20);
        Px.text(g, Component.translatable("quadafen.nest.name"), px + 12, py + 54, NgTheme.INK, 84);
        Atlas.draw(g, nameBox != null && nameBox.isFocused() ? "field_focus" : "field",
                px + 96, py + 46, pw - 112, 18);
        if (noSlot()) {
            Px.wrapped(g, Component.translatable("quadafen.nest.no_slot"),
                    cx, py + 108, pw - 30, 1, NgTheme.RED_TEXT);
            Px.wrapped(g, Component.translatable("quadafen.nest.no_slot.hint"),
                    cx, py + 144, pw - 30, 1, NgTheme.MUTED);
        } else {
            Px.wrapped(g, Component.translatable(NgClient.get().groups().isEmpty()
                            ? "quadafen.nest.group_note.none" : "quadafen.nest.group_note"),
                    cx, py + 110, pw - 30, 2, NgTheme.ACCENT_TEXT);
            Px.wrapped(g, Component.translatable("quadafen.nest.create_hint"),
                    cx, py + 132, pw - 30, 2, NgTheme.MUTED);
        }
        // The icon picker, below the hint.
        if (picker != null) picker.render(g, px + (pw - 286) / 2, py + 152, 286);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double delta) {
        if (picked == null) {
            // One row per wheel notch; only the lower bound is clamped here, since the rebuild
            // clamps the upper bound.
            scroll = Math.max(0, scroll - (int) Math.signum(delta));
            rebuild();
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, delta);
    }

    /**
     * In the list step nameBox is null, so every change rebuilds; in the form step a rebuild
     * happens only while the box lacks focus.
     */
    @Override
    protected boolean rebuildOnChange() {
        // Don't rebuild while the name box is being edited.
        return nameBox == null || !nameBox.isFocused();
    }
}
