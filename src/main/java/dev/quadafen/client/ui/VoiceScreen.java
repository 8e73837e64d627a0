/*
 * Builds the personal voice menu from VoicePrefs and VoiceClient state. build() lays out the
 * device buttons, sliders, toggles and bottom actions on a row grid that starts at rowsY.
 * renderContent() draws the labels, status line and live mic meter onto the same grid, so both
 * must step y by row in the same order. Controls write straight into the shared VoicePrefs
 * instance: sliders save when released, toggles and buttons save at once, and buttons whose label
 * depends on state call rebuild(). The screen sets VoiceClient.screenOpen when created and on
 * every tick; removed() clears it, clears testing and saves the prefs.
 */
package dev.quadafen.client.ui;

import dev.quadafen.audio.Audio;
import dev.quadafen.voice.VoiceClient;
import dev.quadafen.voice.VoicePrefs;
import dev.quadafen.voice.VoiceSettings;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** The voice menu: both levels, mute/deafen, mode, tests, and a shortcut to the
 *  players list. Devices are picked on a sub-screen. Mic level shown live. */
public final class VoiceScreen extends NgScreen {
    /**
     * Row height in pixels, recomputed in build() so that all rows fit the panel.
     */
    private int row = 22;
    /**
     * Top of the first control row. It is set in build() and reused by renderContent(), so labels
     * line up with the controls.
     */
    private int rowsY;

    /** One width for every row label so the controls line up. */
    private int labelW = 92;

    /**
     * The panel is 340x252. The screen is marked open and hello() is called as soon as it is
     * constructed, before the first build.
     */
    public VoiceScreen(Screen parent) {
        super(Component.translatable("quadafen.voice.title"), parent, 340, 252);
        VoiceClient.screenOpen = true;
        VoiceClient.hello();
    }

    @Override protected void build() {
        VoicePrefs p = VoicePrefs.get();
        Minecraft mc = Minecraft.getInstance();
        rowsY = py + 32;
        // The space between the header (32) and the bottom strip (34) is split over eight rows and
        // clamped to 18..22. For example, ph 252 gives 186/8 = 23, clamped to 22; ph 200 gives
        // 134/8 = 16, raised to 18.
        row = Math.max(18, Math.min(22, (ph - 32 - 34) / 8));
        int x = px + 12, w = pw - 24, y = rowsY;

        // --- devices ---
        addRenderableWidget(PxButton.of(x + labelW, y - 3, w - labelW, 20,
                Component.literal(deviceName(p.input)), false, b -> mc.setScreen(new DeviceScreen(this, true)))
                .icon("icon_mic"));
        y += row;
        // Works like the input button above but shows p.output and opens DeviceScreen with false
        // instead of true.
        addRenderableWidget(PxButton.of(x + labelW, y - 3, w - labelW, 20,
                Component.literal(deviceName(p.output)), false, b -> mc.setScreen(new DeviceScreen(this, false)))
                .icon("icon_speaker"));

        // --- levels ---
        y += row;
        // Mic volume runs 0..300 in steps of 5. The setter writes p.micVolume on every drag step,
        // but save() runs only from onDone, when the slider is released.
        addRenderableWidget(new PxSlider(x, y, w, labelW, Component.translatable("quadafen.voice.mic_volume"), 0, 300,
                5, p.micVolume, v -> v + "%", v -> p.micVolume = v).onDone(v -> p.save()));
        y += row;
        y += row; // level meter row, drawn in renderContent()
        PxSlider threshold = new PxSlider(x, y, w, labelW,
                Component.translatable("quadafen.voice.threshold"), -70, -10, 1, p.threshold,
                v -> v + "dB", v -> p.threshold = v).onDone(v -> p.save());
        // The threshold slider is greyed out under push-to-talk. Its -70..-10 dB range starts at
        // the same -70 floor that the meter in renderContent() uses.
        threshold.active = !p.push();
        threshold.setTooltip(Tooltip.create(Component.translatable("quadafen.voice.threshold.tip")));
        addRenderableWidget(threshold);

        // --- mode (label shows the current talk key) ---
        y += row;
        // The bound talk key is passed as an argument, so the label follows a rebinding on the
        // next rebuild.
        Component mode = Component.translatable(
                p.push() ? "quadafen.voice.mode.push" : "quadafen.voice.mode.voice",
                VoiceClient.TALK.getTranslatedKeyMessage());
        addRenderableWidget(PxButton.of(x + labelW, y - 3, w - labelW, 20, mode, false, b -> {
            // Swaps the mode string, saves, and rebuilds so that this label and the threshold
            // slider's active state follow the new mode.
            p.mode = p.push() ? "VOICE" : "PUSH"; p.save(); rebuild();
        }));

        // --- hearing row ---
        y += row;
        // Speaker volume runs 0..200 in steps of 5 and, like the mic slider, is saved only on
        // release.
        addRenderableWidget(new PxSlider(x, y, w, labelW, Component.translatable("quadafen.voice.speaker_volume"),
                0, 200, 5, p.speakerVolume, v -> v + "%", v -> p.speakerVolume = v).onDone(v -> p.save()));
        y += row;
        // Two toggles share the row with a 12px gap. For example, pw 340 gives w = 316 and half =
        // (316 - 12) / 2 = 152.
        int half = (w - 12) / 2;
        PxToggle stereo = new PxToggle(x, y, half, Component.translatable("quadafen.voice.stereo"), p.stereo,
                v -> { p.stereo = v; p.save(); });
        stereo.setTooltip(Tooltip.create(Component.translatable("quadafen.voice.stereo.tip")));
        addRenderableWidget(stereo);
        // Bound to the static VoiceClient.testing rather than to prefs, so it is never saved, and
        // removed() switches it off when the screen closes.
        PxToggle test = new PxToggle(x + half + 12, y, half, Component.translatable("quadafen.voice.test"),
                VoiceClient.testing, v -> VoiceClient.testing = v);
        test.setTooltip(Tooltip.create(Component.translatable("quadafen.voice.test.tip")));
        addRenderableWidget(test);

        // --- bottom actions ---
        int by = py + ph - 26;
        int bx = px + 8;
        // Each icon button flips one pref, saves and rebuilds so the icon and text swap. The text
        // names the action a click will take, for example unmute while muted.
        addRenderableWidget(PxButton.icon(bx, by, p.micMuted ? "icon_mic_off" : "icon_mic",
                Component.translatable(p.micMuted ? "quadafen.voice.unmute" : "quadafen.voice.mute"),
                b -> { p.micMuted = !p.micMuted; p.save(); rebuild(); }));
        bx += 24;
        addRenderableWidget(PxButton.icon(bx, by, p.deafened ? "icon_speaker_off" : "icon_speaker",
                Component.translatable(p.deafened ? "quadafen.voice.undeafen" : "quadafen.voice.deafen"),
                b -> { p.deafened = !p.deafened; p.save(); rebuild(); }));
        bx += 24;
        addRenderableWidget(PxButton.icon(bx, by, p.enabled ? "icon_check" : "icon_cross",
                Component.translatable(p.enabled ? "quadafen.voice.off" : "quadafen.voice.on"),
                b -> { p.enabled = !p.enabled; p.save(); rebuild(); }));
        // After the third icon, bx marks the left edge that the players button may not cross; the
        // extra 4px leaves a gap after the icons.
        bx += 28;
        // Right-hand buttons are placed from right to left. right is the next free right edge and
        // moves left by each button's width plus 4px.
        int right = px + pw - 8;
        addRenderableWidget(PxButton.of(right - 50, by, 50, 20, Component.translatable("quadafen.button.close"), false,
                b -> onClose()));
        right -= 54;
        // The world and players buttons appear only while voice is available, and the world button
        // also needs canManage().
        if (VoiceClient.available()) {
            if (VoiceClient.canManage()) {
                addRenderableWidget(PxButton.of(right - 92, by, 92, 20, Component.translatable("quadafen.voice.world"),
                        false, b -> mc.setScreen(new VoiceWorldScreen(this))).icon("icon_gear"));
                right -= 96;
            }
            // The players button is up to 84px wide and never starts left of bx. With px 0 and pw
            // 340 for a manager: right = 332 - 54 - 96 = 182 and bx = 84, so x = max(84, 98) = 98
            // and width = min(84, 98) = 84.
            addRenderableWidget(PxButton.of(Math.max(bx, right - 84), by, Math.min(84, right - bx), 20,
                    Component.translatable("quadafen.voice.players"), false,
                    b -> mc.setScreen(new VoicePlayersScreen(this))).icon("icon_people"));
        }
    }

    /** Label for a device button; an empty or missing name means the default device. */
    static String deviceName(String name) {
        return name == null || name.isEmpty() ? Component.translatable("quadafen.voice.default_device").getString() : name;
    }

    /**
     * The status line shows the first case that matches, so device errors outrank the world,
     * availability and mute checks below them.
     */
    @Override protected void renderContent(GuiGraphics g, int mouseX, int mouseY, float partial) {
        int x = px + 12, w = pw - 24;
        // Status line; the color carries the state.
        int color = NgTheme.MUTED;
        Component status;
        VoiceSettings s = VoiceClient.settings();
        // A mic error is reported only while the mic is not open, so a stale error is hidden once
        // the mic reopens.
        if (VoiceClient.micError != null && !VoiceClient.micOpen()) {
            status = Component.translatable("quadafen.voice.status.mic_error"); color = NgTheme.RED_TEXT;
        } else if (VoiceClient.outError != null && !VoiceClient.outputOpen() && VoiceClient.available()) {
            status = Component.translatable("quadafen.voice.status.out_error"); color = NgTheme.RED_TEXT;
        } else if (Minecraft.getInstance().level == null) {
            status = Component.translatable("quadafen.voice.status.no_world");
        } else if (!VoiceClient.available()) {
            status = Component.translatable("quadafen.voice.status.unavailable");
        } else if (!s.enabled()) {
            status = Component.translatable("quadafen.voice.status.world_off"); color = NgTheme.ACCENT_TEXT;
        } else if (!VoicePrefs.get().enabled) {
            status = Component.translatable("quadafen.voice.status.me_off"); color = NgTheme.ACCENT_TEXT;
        } else if (VoiceClient.meServerMuted()) {
            status = Component.translatable("quadafen.voice.status.server_muted"); color = NgTheme.RED_TEXT;
        } else {
            // Normal state; describe(s) fills in who can hear you.
            status = Component.translatable("quadafen.voice.status.on", describe(s)); color = NgTheme.GREEN_TEXT;
        }
        Px.text(g, status, x, py + 17, color, w);

        // Mic level meter with a tick where the threshold sits. In push-to-talk the
        // tick is left out and only the meter is drawn.
        int y = rowsY;
        Px.text(g, Component.translatable("quadafen.voice.mic"), x, y + 3, NgTheme.INK, labelW - 4);
        y += row;
        Px.text(g, Component.translatable("quadafen.voice.speaker"), x, y + 3, NgTheme.INK, labelW - 4);
        y += row * 2;
        Px.text(g, Component.translatable("quadafen.voice.level"), x, y + 3, NgTheme.INK, labelW - 4);
        // The bar leaves 44px on the right for the state glyph drawn below.
        int mx = x + labelW, mw = w - labelW - 44;
        Atlas.draw(g, "bar", mx, y + 4, mw, 6);
        float floor = -70f;
        // Audio.meter turns a dB value into the part of the bar to fill relative to the -70 floor.
        // The threshold tick uses the same mapping, so the fill and the tick line up.
        float lv = Audio.meter(VoiceClient.micLevelDb(), floor);
        VoicePrefs p = VoicePrefs.get();
        // The fill is accent-coloured in push-to-talk, moss while the raw level is at or above the
        // threshold, and the edge colour otherwise.
        boolean over = VoiceClient.micLevelDb() >= p.threshold;
        int fill = Math.round((mw - 2) * lv);
        if (fill > 0) g.fill(mx + 1, y + 5, mx + 1 + fill, y + 9,
                p.push() ? NgTheme.ACCENT : over ? NgTheme.MOSS : NgTheme.EDGE);
        if (!p.push()) {
            int tx = mx + Math.round((mw - 2) * Audio.meter(p.threshold, floor));
            g.fill(tx, y + 2, tx + 1, y + 12, NgTheme.WARN);
        }
        // Shows a dash when the mic is closed, a dot while talking or, during a test, while over
        // the threshold, and nothing otherwise. It is right-aligned to the row's end.
        String state = !VoiceClient.micOpen() ? "—"
                : VoiceClient.talking() || (VoiceClient.testing && over) ? "●" : "";
        g.drawString(Px.font(), state, x + w - Px.font().width(state), y + 3, NgTheme.GREEN_TEXT, false);
        y += row * 2;
        Px.text(g, Component.translatable("quadafen.voice.mode"), x, y + 3, NgTheme.INK, labelW - 4);
    }

    /** Describes who can hear you. */
    static Component describe(VoiceSettings s) {
        // Global voice gets its own text. Otherwise the range and the walls mode are shown, and
        // the walls key is built from the mode number.
        if (s.global()) return Component.translatable("quadafen.voice.describe.global");
        return Component.translatable("quadafen.voice.describe", s.range(),
                Component.translatable("quadafen.voice.walls." + s.walls()));
    }

    /**
     * Opening a device or players sub-screen calls removed(), which clears the flag, so setting it
     * again each tick restores it after returning here.
     */
    @Override public void tick() {
        super.tick();
        VoiceClient.screenOpen = true;
    }

    @Override public void removed() {
        VoiceClient.screenOpen = false;
        // Testing is turned off on close so the test does not keep running without this screen.
        // The prefs are saved once more to write any change not yet saved.
        VoiceClient.testing = false;
        VoicePrefs.get().save();
        super.removed();
    }

    /**
     * Not a pause screen, so the game keeps running while the menu is open.
     */
    @Override public boolean isPauseScreen() { return false; }
}
