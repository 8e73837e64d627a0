/*
 * Lets the player see their guest slots, start a trial and redeem a code against a chosen target.
 * build lays out the trial button, the code box, the redeem button and a button that cycles
 * targets, and renderContent draws the slot list, the campaign or trial line and the last result
 * from the client's cached data. Both trial and redeem set sentAt; waiting() uses that time and
 * the client's slot result to disable redeem and show a waiting line. targetKey is the one piece
 * of selection state, and target() resolves it against the current targets() list each time it is
 * read.
 */
package dev.quadafen.client.ui;

import com.google.gson.JsonObject;

import dev.quadafen.client.NgClient;
import dev.quadafen.common.Wire;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Guest slots: the status at a glance, a trial button and a code box.
 * The redeem result arrives later from the client; the screen waits for it
 * up to ten seconds.
 */
public final class SlotsScreen extends NgScreen {

    /**
     * Created on the first build and then reused, so typed text survives rebuilds; later builds
     * only move and resize it.
     */
    private EditBox box;
    /** Key of the selected target: "new", "nest:&lt;id&gt;" or "slot:&lt;id&gt;". */
    private String targetKey;
    /**
     * Time in milliseconds of the last trial or redeem request; 0 means none has been sent since
     * the screen opened.
     */
    private long sentAt;

    /**
     * Holds either a nest id, a slot id, or neither, which means a brand-new nest; key() produces
     * the string stored in targetKey.
     */
    private record Target(String nest, String slot, Component label) {
        String key() { return nest != null ? "nest:" + nest : slot != null ? "slot:" + slot : "new"; }
    }

    public SlotsScreen(Screen parent, String nest) {
        super(Component.translatable("quadafen.slots.title"), parent, 340, 240);
        // Opening the screen for a nest preselects that nest as the target.
        this.targetKey = nest == null ? "new" : "nest:" + nest;
        // Clearing the previous result keeps a message from an earlier visit off this screen.
        NgClient.get().clearSlotResult();
    }

    private JsonObject slots() { return NgClient.get().slots(); }

    /**
     * Where a code can land, cycled in place: a brand-new nest, an existing
     * one, or a slot that has no nest.
     */
    private List<Target> targets() {
        // "new" always comes first, so the fallback all.get(0) in target() always exists.
        List<Target> out = new ArrayList<>();
        out.add(new Target(null, null, Component.translatable("quadafen.slots.target.new")));
        JsonObject s = slots();
        // Nest ids already listed from slots, so the second loop does not add them again.
        List<String> covered = new ArrayList<>();
        if (s != null) for (JsonObject x : Wire.objs(s, "list")) {
            String nest = Wire.str(x, "nest", null);
            if (nest != null) {
                covered.add(nest);
                out.add(new Target(nest, null, Component.translatable("quadafen.slots.target.nest",
                        Px.fit(Wire.str(x, "nestName", "?"), 170))));
            } else out.add(new Target(null, Wire.str(x, "id", ""),
                    Component.translatable("quadafen.slots.target.empty", Wire.num(x, "daysLeft", 0))));
        }
        // Locked nests I own that none of the listed slots covers yet.
        for (JsonObject h : NgClient.get().nests())
            if ("owner".equals(Wire.str(h, "role", "")) && !covered.contains(Wire.str(h, "id", ""))
                    && Wire.bool(h, "locked", false))
                out.add(new Target(Wire.str(h, "id", ""), null,
                        Component.translatable("quadafen.slots.target.nest",
                                Px.fit(Wire.str(h, "name", "?"), 170))));
        // The order is "new", then the slots in server order, then locked nests the player owns
        // that have no slot yet.
        return out;
    }

    private Target target() {
        List<Target> all = targets();
        for (Target t : all) if (t.key().equals(targetKey)) return t;
        // If the selected key is no longer among the targets, the selection reverts to "new" and
        // stays there.
        targetKey = "new";
        return all.get(0);
    }

    private boolean waiting() {
        // After 10 000 ms without a result the screen stops waiting, and redeem becomes usable
        // again even though no answer came.
        return sentAt > 0 && NgClient.get().slotResult() == null
                && System.currentTimeMillis() - sentAt < 10_000;
    }

    private JsonObject trial() {
        JsonObject s = slots();
        return s == null ? null : Wire.obj(s, "trial");
    }

    @Override protected void build() {
        NgClient ng = NgClient.get();
        int by = py + ph - 26;
        // Both the trial and the redeem button need the client online and slots required.
        boolean ok = ng.online() && ng.slotsRequired();

        JsonObject t = trial();
        boolean trial = ok && t != null && Wire.bool(t, "available", false);
        // The button appears only when the trial is reported as available; its day count falls
        // back to 7. Clicking stamps sentAt before the request, so the trial also puts the screen
        // into waiting.
        if (trial) addRenderableWidget(PxButton.of(px + pw - 168, py + 104, 156, 20,
                Component.translatable("quadafen.slots.trial", Wire.num(t, "days", 7)), true,
                b -> { sentAt = System.currentTimeMillis(); ng.startTrial(); rebuild(); })
                .icon("icon_plus")
                .tip(Component.translatable("quadafen.slots.trial.tip")));

        if (box == null) {
            box = new EditBox(Px.font(), 0, 0, 100, 12, Component.translatable("quadafen.slots.code"));
            box.setMaxLength(24);
            box.setBordered(false);
            box.setTextColor(0xFFD4E5F7);
            box.setHint(Component.translatable("quadafen.slots.code_hint"));
            box.setResponder(s -> {});
        }
        box.setX(px + 18);
        box.setY(py + 149);
        // Leaves 100 px on the right for the redeem button placed at pw - 108.
        box.setWidth(pw - 36 - 100);
        addRenderableWidget(box);
        setInitialFocus(box);

        addRenderableWidget(PxButton.of(px + pw - 108, py + 144, 96, 20,
                Component.translatable("quadafen.slots.redeem"), true, b -> redeem())
                .icon("icon_key").enabled(ok && !waiting()));

        // With one target there is nothing to cycle, so the row is dimmed
        // rather than offering a button that does nothing.
        List<Target> all = targets();
        // all is captured at build time, so a click cycles through the targets as they were when
        // the screen was last built.
        addRenderableWidget(PxButton.of(px + 12, py + 168, pw - 24, 20, target().label(), false, b -> {
            int at = 0;
            for (int i = 0; i < all.size(); i++) if (all.get(i).key().equals(targetKey)) at = i;
            // Example: with three targets and the third selected (at = 2), (2 + 1) % 3 selects the
            // first, "new", again.
            targetKey = all.get((at + 1) % all.size()).key();
            rebuild();
        }).tip(Component.translatable("quadafen.slots.target.tip")).enabled(all.size() > 1));

        addRenderableWidget(PxButton.of(px + pw / 2 - 40, by, 80, 20,
                Component.translatable("quadafen.button.close"), false, b -> onClose()));
    }

    private void redeem() {
        String code = box.getValue().trim();
        // Blank codes and repeated presses while a request is pending are ignored.
        if (code.isEmpty() || waiting()) return;
        Target t = target();
        // sentAt is set before sending, so waiting() is already true when the rebuild below
        // disables the redeem button.
        sentAt = System.currentTimeMillis();
        NgClient.get().redeemCode(code, t.nest(), t.slot());
        box.setValue("");
        rebuild();
    }

    /** Fills the code box and redeems the code in one go. */
    public void submit(String code) {
        // The code passes through the same blank and waiting checks as a typed one.
        box.setValue(code);
        redeem();
    }

    @Override protected void renderContent(GuiGraphics g, int mouseX, int mouseY, float partial) {
        NgClient ng = NgClient.get();
        int cx = px + pw / 2;
        JsonObject s = slots();

        // Shows the offline message when offline; every other reason (no support, no data, not
        // required) shows the not-required message.
        if (!ng.online() || !ng.slotsSupported() || s == null || !ng.slotsRequired()) {
            Px.wrapped(g, Component.translatable(!ng.online()
                    ? "quadafen.slots.offline" : "quadafen.slots.not_required"),
                    cx, py + ph / 2 - 10, pw - 40, 3, 0xFF56697F);
            return;
        }

        Px.wrapped(g, Component.translatable("quadafen.slots.intro"),
                cx, py + 17, pw - 24, 3, 0xFF56697F);

        List<JsonObject> list = Wire.objs(s, "list");
        Px.text(g, Component.translatable("quadafen.slots.yours"), px + 12, py + 52, 0xFF13233A, pw - 24);
        if (list.isEmpty()) Px.text(g, Component.translatable("quadafen.slots.none"),
                px + 22, py + 65, 0xFF56697F, pw - 40);
        // At most three slots are listed, 12 px apart.
        for (int i = 0; i < Math.min(3, list.size()); i++) {
            JsonObject x = list.get(i);
            int y = py + 64 + i * 12;
            boolean live = Wire.bool(x, "live", false);
            Atlas.draw(g, live ? "dot_online" : "dot_offline", px + 12, y + 1);
            String nest = Wire.str(x, "nest", null);
            Component line;
            if (nest != null) line = live
                    ? Component.translatable("quadafen.slots.row.used",
                        Px.fit(Wire.str(x, "nestName", "?"), 150), Wire.num(x, "daysLeft", 0))
                    : Component.translatable("quadafen.slots.row.expired", Px.fit(Wire.str(x, "nestName", "?"), 150));
            else line = Component.translatable("quadafen.slots.row.empty", Wire.num(x, "daysLeft", 0));
            Px.text(g, line, px + 26, y, live ? 0xFF13233A : 0xFFA8322E, pw - 40);
        }
        // Example: with 5 slots, the line says 2 more and takes the fourth row's position, py +
        // 100.
        if (list.size() > 3) Px.text(g,
                Component.translatable("quadafen.slots.more", list.size() - 3), px + 26, py + 64 + 36, 0xFF56697F, pw - 40);

        // Campaign line if one is active, otherwise the trial state.
        JsonObject camp = Wire.obj(s, "campaign");
        JsonObject trial = trial();
        int ly = py + 110;
        if (camp != null && Wire.bool(camp, "active", false)) {
            long end = Wire.lnum(camp, "end", 0L);
            // One millisecond is taken off the end, so an end exactly at local midnight shows the
            // day before as the last date; Math.max keeps a missing end at the epoch.
            String until = LocalDate
                    .ofInstant(Instant.ofEpochMilli(Math.max(0, end - 1)), ZoneId.systemDefault())
                    .toString();
            Px.text(g, Component.translatable(Wire.bool(camp, "claimed", false)
                    ? "quadafen.slots.campaign.claimed" : "quadafen.slots.campaign", until),
                    px + 12, ly, Wire.bool(camp, "claimed", false) ? 0xFF56697F : 0xFF2B7449, pw - 24);
        } else if (trial != null && Wire.bool(trial, "available", false)) {
            // The narrower width keeps this line clear of the trial button at pw - 168.
            Px.text(g, Component.translatable("quadafen.slots.trial.line"), px + 12, ly, 0xFF13233A, pw - 190);
        } else Px.text(g, Component.translatable("quadafen.slots.trial.used"), px + 12, ly, 0xFF56697F, pw - 24);

        Px.text(g, Component.translatable("quadafen.slots.code"), px + 14, py + 133, 0xFF13233A, pw - 28);
        // The frame is drawn behind the unbordered box and uses the focus look while the box has
        // focus.
        Atlas.draw(g, box != null && box.isFocused() ? "field_focus" : "field",
                px + 14, py + 144, pw - 28 - 100, 18);

        JsonObject r = ng.slotResult();
        int ry = py + 194;
        // Priority is the waiting text, then the last result, then the price hint.
        if (waiting()) Px.text(g, Component.translatable("quadafen.slots.waiting"), px + 14, ry, 0xFF1C5CCB, pw - 28);
        else if (r != null) {
            boolean good = Wire.bool(r, "ok", false);
            String action = Wire.str(r, "action", "redeem");
            Component msg = good
                    ? Component.translatable(action.equals("trial")
                        ? "quadafen.slots.trial.ok" : "quadafen.slots.result.ok", Wire.num(r, "days", 0))
                    : Component.translatable("quadafen.slots.result." + Wire.str(r, "reason", "invalid"));
            Px.text(g, msg, px + 14, ry, good ? 0xFF2B7449 : 0xFFA8322E, pw - 28);
        } else Px.text(g, Component.translatable("quadafen.slots.price"), px + 14, ry, 0xFF56697F, pw - 28);
    }

    @Override public boolean keyPressed(int key, int scan, int mods) {
        // 257 and 335 are GLFW's Enter and keypad Enter; they redeem only while the code box has
        // focus.
        if ((key == 257 || key == 335) && box != null && box.isFocused()) { redeem(); return true; }
        return super.keyPressed(key, scan, mods);
    }

    @Override protected boolean rebuildOnChange() { return true; }
}
