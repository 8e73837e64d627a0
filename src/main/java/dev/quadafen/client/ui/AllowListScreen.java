/*
 * Shows the host's allow-list and lets the player remove or add entries. The constructor requests
 * the list; build() copies the entries from the last allowState() into rows, clamps scroll and
 * places one remove button per visible row plus the add row. It also sets the list rectangle,
 * which renderContent reads to draw the same window of rows. Scrolling changes scroll and
 * rebuilds, so buttons and drawn rows stay aligned.
 */
package dev.quadafen.client.ui;

import com.google.gson.JsonObject;

import dev.quadafen.client.NgClient;
import dev.quadafen.common.Wire;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * The allow-list, from the host's side: lists the entries, removes one after a
 * confirmation, and adds a player by name with an optional number of days.
 */
public final class AllowListScreen extends NgScreen {

    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyy-MM-dd").withZone(ZoneId.systemDefault());
    /**
     * Each row takes 25 px, and the visible count is listH / ROW_H; with ph 236, listH is 236 - 30
     * - 62 = 144, so 5 rows fit.
     */
    private static final int ROW_H = 25;

    private final List<JsonObject> rows = new ArrayList<>();
    private EditBox nameBox, daysBox;
    private int scroll, listX, listY, listW, listH;

    public AllowListScreen(Screen parent) {
        super(Component.translatable("quadafen.allow.title"), parent, 340, 236);
        // The reply may arrive after the first build, so allowState() can still be null there;
        // build treats null as an empty list.
        NgClient.get().askAllowList();
    }

    @Override
    protected void build() {
        NgClient ng = NgClient.get();
        JsonObject st = ng.allowState();

        listX = px + 8; listY = py + 30;
        listW = pw - 16; listH = ph - 30 - 62;

        // rows is refilled only here, so renderContent draws the entries of the last build rather
        // than the live state.
        rows.clear();
        if (st != null) rows.addAll(Wire.objs(st, "entries"));
        int visible = listH / ROW_H;
        // Keeps scroll between 0 and rows minus visible; with 8 rows and 5 visible it is capped at
        // 3, which bounds the upward drift mouseScrolled allows.
        scroll = Math.max(0, Math.min(scroll, Math.max(0, rows.size() - visible)));
        for (int i = scroll; i < Math.min(rows.size(), scroll + visible); i++) {
            JsonObject r = rows.get(i);
            String uuid = Wire.str(r, "uuid", "");
            String name = Wire.str(r, "name", "?");
            // The 2 px offset sits the button inside the row that renderContent draws at the
            // unshifted y.
            int y = listY + (i - scroll) * ROW_H + 2;
            // Removal asks for confirmation first.
            addRenderableWidget(PxButton.icon(listX + listW - 24, y, "icon_cross",
                    Component.translatable("quadafen.allow.remove"), b -> minecraft.setScreen(new NgConfirmScreen(yes -> {
                        // uuid and name are captured per row, and the screen returns here
                        // whichever answer is given.
                        if (yes) ng.send("allow_remove", m -> m.addProperty("uuid", uuid));
                        minecraft.setScreen(this);
                    }, Component.translatable("quadafen.confirm.allow_remove", name),
                    Component.translatable("quadafen.confirm.allow_remove_detail")))));
        }

        // Add row: player name and optional days.
        int by = py + ph - 52;
        nameBox = box(nameBox, 16, "quadafen.allow.name_hint");
        nameBox.setX(px + 12);
        nameBox.setY(by + 6);
        nameBox.setWidth(150);
        addRenderableWidget(nameBox);
        daysBox = box(daysBox, 4, "quadafen.allow.days_hint");
        daysBox.setX(px + 8 + 150 + 16);
        daysBox.setY(by + 6);
        daysBox.setWidth(44);
        addRenderableWidget(daysBox);
        addRenderableWidget(PxButton.of(px + pw - 8 - 70, by, 70, 20,
                Component.translatable("quadafen.allow.add"), true, b -> add()).icon("icon_add_friend"));

        addRenderableWidget(PxButton.of(px + pw / 2 - 40, py + ph - 26, 80, 20,
                Component.translatable("quadafen.button.back"), false, b -> onClose()).icon("icon_back"));
    }

    /**
     * The existing box is returned as is across rebuilds, so typed text survives a scroll; length
     * limit and hint are set only on first creation.
     */
    private EditBox box(EditBox old, int max, String hint) {
        if (old != null) return old;
        EditBox b = new EditBox(Px.font(), 0, 0, 100, 14, Component.translatable(hint));
        b.setMaxLength(max);
        b.setBordered(false);
        b.setTextColor(NgTheme.FIELD_TEXT);
        b.setHint(Component.translatable(hint));
        return b;
    }

    private void add() {
        String name = nameBox.getValue().trim();
        // Names must be 1 to 16 letters, digits or underscores; anything else sends nothing and
        // leaves the fields as typed.
        if (!name.matches("[A-Za-z0-9_]{1,16}")) return;
        int days = 0;
        String d = daysBox.getValue().trim();
        // An empty days field sends 0, while text that fails to parse aborts the add.
        if (!d.isEmpty()) {
            try { days = Integer.parseInt(d); } catch (NumberFormatException e) { return; }
        }
        int n = days;
        NgClient.get().send("allow_add", m -> { m.addProperty("name", name); m.addProperty("days", n); });
        // The fields are cleared only after the request is sent.
        nameBox.setValue("");
        daysBox.setValue("");
    }

    @Override
    protected void renderContent(GuiGraphics g, int mouseX, int mouseY, float partial) {
        NgClient ng = NgClient.get();
        JsonObject st = ng.allowState();

        Px.text(g, Component.translatable("quadafen.allow.hint"), px + 10, py + 16, NgTheme.MUTED, pw - 20);

        Atlas.draw(g, "inset", listX - 2, listY - 2, listW + 4, listH + 2);
        if (rows.isEmpty()) {
            Px.wrapped(g, Component.translatable("quadafen.allow.empty"), px + pw / 2,
                    listY + listH / 2 - 10, listW - 40, 3, NgTheme.MUTED);
        }
        int visible = listH / ROW_H;
        for (int i = scroll; i < Math.min(rows.size(), scroll + visible); i++) {
            JsonObject r = rows.get(i);
            int y = listY + (i - scroll) * ROW_H;
            Atlas.draw(g, "row", listX, y, listW, ROW_H - 1);
            Heads.draw(g, Wire.str(r, "uuid", ""), Wire.str(r, "name", "?"), listX + 5, y + 4);
            int tx = listX + 26;
            boolean expired = Wire.bool(r, "expired", false);
            Px.text(g, Wire.str(r, "name", "?"), tx, y + 3, expired ? NgTheme.DISABLED : NgTheme.INK, listW - 120);
            long until = Wire.lnum(r, "expiresAt", 0);
            Component when = expired
                    ? Component.translatable("quadafen.allow.row.expired")
                    : until > 0
                    ? Component.translatable("quadafen.allow.row.until", DAY.format(Instant.ofEpochMilli(until)))
                    : Component.translatable("quadafen.allow.row.permanent");
            // The entry's note, if any, after the date
            String note = Wire.str(r, "note", "");
            // Both text lines are cut at listW - 120 so they keep clear of the remove button.
            Px.text(g, note.isEmpty() ? when.getString() : when.getString() + "  " + note,
                    tx, y + 13, expired ? NgTheme.RED_TEXT : NgTheme.MUTED, listW - 120);
        }

        int by = py + ph - 52;
        // These insets frame the two edit boxes, which are drawn without their own border.
        Atlas.draw(g, "inset", px + 8, by + 2, 158, 16);
        Atlas.draw(g, "inset", px + 8 + 150 + 12, by + 2, 52, 16);

        // A host error replaces the notice that the list is off.
        if (st != null && st.has("error")) {
            Px.text(g, Component.translatable("quadafen.allow.error." + Wire.str(st, "error", "unknown")),
                    px + 10, by - 10, NgTheme.RED_TEXT, pw - 20);
        } else if (!ng.allowEnabled()) {
            Px.text(g, Component.translatable("quadafen.allow.off"), px + 10, by - 10, NgTheme.ACCENT_TEXT, pw - 20);
        }
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double delta) {
        // signum turns any wheel delta into one row, and a positive delta moves up; rebuild then
        // clamps the upper end and recreates the buttons.
        scroll = Math.max(0, scroll - (int) Math.signum(delta));
        rebuild();
        return true;
    }
}
