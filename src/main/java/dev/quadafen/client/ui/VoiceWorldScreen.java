/*
 * Edits the world-wide VoiceSettings through a local copy kept in edit, seeded from
 * VoiceClient.settings() or DEFAULT. Toggles and buttons go through change(), which updates edit
 * and sends it with setWorldSettings. Sliders only write edit while dragging and call change(s ->
 * s) on release to send it. tick() takes up newer settings from VoiceClient unless a slider has
 * focus, then rebuilds. Every control is disabled unless the player can manage and voice is
 * available, and most are also disabled while global is on.
 */
package dev.quadafen.client.ui;

import dev.quadafen.voice.VoiceClient;
import dev.quadafen.voice.VoiceSettings;

import java.util.function.UnaryOperator;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** World-wide voice config for moderators: range, walls, team radio, spectators, and
 *  reset. Changes are sent as they are made; sliders send when released. */
public final class VoiceWorldScreen extends NgScreen {
    private int row = 20;
    /**
     * Working copy. Each with* result is assigned back here, and it is what build() reads when
     * laying out the controls.
     */
    private VoiceSettings edit;

    public VoiceWorldScreen(Screen parent) {
        super(Component.translatable("quadafen.voice.world_title"), parent, 330, 252);
        edit = VoiceClient.settings() != null ? VoiceClient.settings() : VoiceSettings.DEFAULT;
    }

    /**
     * Applies f to edit and sends the whole settings object. An identity f, as the sliders pass,
     * just resends the current edit.
     */
    private void change(UnaryOperator<VoiceSettings> f) {
        edit = f.apply(edit);
        VoiceClient.setWorldSettings(edit);
    }

    @Override protected void build() {
        boolean can = VoiceClient.canManage() && VoiceClient.available();
        int x = px + 12, w = pw - 24, lw = 150, y = py + 30;
        // Nine rows between the header (30) and the bottom strip (32), clamped to 16..20. For
        // example, ph 252 gives 190/9 = 21, clamped to 20.
        row = Math.max(16, Math.min(20, (ph - 30 - 32) / 9));

        add(new PxToggle(x, y, w, Component.translatable("quadafen.voice.w.enabled"),
                edit.enabled(), v -> change(s -> s.withEnabled(v))), can, null);
        y += row;
        // Range is 4..128 blocks. Dragging changes only edit, and the value reaches VoiceClient on
        // release; the slider is disabled while global is on.
        add(new PxSlider(x, y, w, lw, Component.translatable("quadafen.voice.w.range"), 4, 128, 1, edit.range(),
                v -> Component.translatable("quadafen.voice.blocks", v).getString(),
                v -> edit = edit.withRange(v)).valueWidth(64).onDone(v -> change(s -> s)),
                can && !edit.global(), "quadafen.voice.w.range.tip");
        y += row;
        add(new PxSlider(x, y, w, lw, Component.translatable("quadafen.voice.w.near"), 0, 32, 1, edit.near(),
                v -> Component.translatable("quadafen.voice.blocks", v).getString(),
                v -> edit = edit.withNear(v)).valueWidth(64).onDone(v -> change(s -> s)),
                can && !edit.global(), "quadafen.voice.w.near.tip");
        // Walls button cycles through the three wall modes.
        y += row;
        // Cycles the walls mode 0→1→2→0 through (walls + 1) % 3. It rebuilds so that its label and
        // the wall-loss slider's enabled state follow; the height is capped at row.
        addRenderableWidget(PxButton.of(x + lw, y - 2, w - lw, Math.min(20, row),
                Component.translatable("quadafen.voice.walls." + edit.walls()), false,
                b -> { change(s -> s.withWalls((s.walls() + 1) % 3)); rebuild(); }).enabled(can && !edit.global()));
        y += row;
        // Wall loss can be edited only while walls mode is 1.
        add(new PxSlider(x, y, w, lw, Component.translatable("quadafen.voice.w.wall_loss"), 0, 100, 5, edit.wallLoss(),
                v -> v + "%", v -> edit = edit.withWallLoss(v)).valueWidth(64).onDone(v -> change(s -> s)),
                can && !edit.global() && edit.walls() == 1, "quadafen.voice.w.wall_loss.tip");
        y += row;
        // Turning global on or off changes which controls are enabled, hence the rebuild.
        add(new PxToggle(x, y, w, Component.translatable("quadafen.voice.w.global"), edit.global(),
                v -> { change(s -> s.withGlobal(v)); rebuild(); }), can, "quadafen.voice.w.global.tip");
        y += row;
        add(new PxToggle(x, y, w, Component.translatable("quadafen.voice.w.team"), edit.teamRadio(),
                v -> change(s -> s.withTeamRadio(v))), can && !edit.global(), "quadafen.voice.w.team.tip");
        y += row;
        add(new PxToggle(x, y, w, Component.translatable("quadafen.voice.w.spectators"), edit.spectators(),
                v -> change(s -> s.withSpectators(v))), can && !edit.global(), null);
        y += row;
        add(new PxToggle(x, y, w, Component.translatable("quadafen.voice.w.broadcast",
                VoiceClient.BROADCAST.getTranslatedKeyMessage()), edit.broadcast(),
                v -> change(s -> s.withBroadcast(v))), can, "quadafen.voice.w.broadcast.tip");

        int by = py + ph - 26;
        addRenderableWidget(PxButton.of(px + 8, by, 110, 20, Component.translatable("quadafen.voice.w.mutes"), false,
                b -> minecraft.setScreen(new VoicePlayersScreen(this))).icon("icon_mic_off").enabled(can));
        addRenderableWidget(PxButton.of(px + 122, by, 90, 20, Component.translatable("quadafen.voice.w.reset"), false,
                b -> { change(s -> VoiceSettings.DEFAULT); rebuild(); }).icon("icon_refresh").enabled(can));
        addRenderableWidget(PxButton.of(px + pw - 58, by, 50, 20, Component.translatable("quadafen.button.close"), false,
                b -> onClose()));
    }

    private void add(AbstractWidget w, boolean active, String tip) {
        // active is set before the widget is added. A null tip skips the tooltip.
        w.active = active;
        if (tip != null) w.setTooltip(Tooltip.create(Component.translatable(tip)));
        addRenderableWidget(w);
    }

    @Override protected void renderContent(GuiGraphics g, int mouseX, int mouseY, float partial) {
        int x = px + 12;
        Px.text(g, Component.translatable(VoiceClient.canManage() ? "quadafen.voice.w.hint"
                        : "quadafen.voice.w.no_permission"),
                x, py + 17, VoiceClient.canManage() ? NgTheme.MUTED : NgTheme.RED_TEXT, pw - 24);
        // The walls row has no label widget, so its text is drawn here at the fourth row, py + 30
        // + 3·row, greyed while global is on. This must stay in step with build().
        Px.text(g, Component.translatable("quadafen.voice.w.walls"), x, py + 30 + row * 3 + 3,
                edit.global() ? NgTheme.DISABLED : NgTheme.INK, 146);
    }

    @Override public void tick() {
        super.tick();
        VoiceSettings now = VoiceClient.settings();
        // Skipped while a slider has focus, so an incoming update cannot rebuild the screen and
        // throw away a drag still in progress.
        if (now != null && !now.equals(edit) && !(getFocused() instanceof PxSlider)) {
            edit = now;
            rebuild();
        }
    }

    @Override protected boolean rebuildOnChange() { return false; }
    @Override public boolean isPauseScreen() { return false; }
}
