/*
 * Lists the empty default entry followed by the audio layer's input or output devices as a
 * scrolling column of buttons. Clicking a row stores it in VoicePrefs, saves, reopens the voice
 * client and closes the screen. build lays out only the rows that fit, starting at the scroll
 * offset, and mouseScrolled shifts that offset by one row and rebuilds.
 */
package dev.quadafen.client.ui;

import dev.quadafen.audio.Devices;
import dev.quadafen.voice.VoiceClient;
import dev.quadafen.voice.VoicePrefs;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Pick which microphone or speaker to use, from the devices the audio layer lists. */
public final class DeviceScreen extends NgScreen {
    /**
     * Row pitch: each 20-pixel button plus a 2-pixel gap.
     */
    private static final int ROW_H = 22;

    /**
     * True picks microphones and writes p.input; false picks speakers and writes p.output.
     */
    private final boolean input;
    private final List<String> devices = new ArrayList<>();
    private int scroll;

    public DeviceScreen(Screen parent, boolean input) {
        super(Component.translatable(input ? "quadafen.voice.pick_mic" : "quadafen.voice.pick_speaker"),
                parent, 320, 222);
        this.input = input;
        // Because of this entry the list always has at least one item, so renderContent treats a
        // size of one as no real devices.
        devices.add("");                                 // the system default, always listed first
        devices.addAll(input ? Devices.inputs() : Devices.outputs());
    }

    @Override
    protected void build() {
        VoicePrefs p = VoicePrefs.get();
        String current = input ? p.input : p.output;

        int listY = py + 20;
        // Leaves 20 pixels for the title and 32 for the Back row; for example ph = 222 gives listH
        // = 170, and visible = 7 rows.
        int listH = ph - 20 - 32;
        int visible = listH / ROW_H;
        // With 10 devices and 7 visible rows, scroll is held to 0..3; with fewer devices than rows
        // it is always 0.
        scroll = Math.max(0, Math.min(scroll, Math.max(0, devices.size() - visible)));

        for (int i = scroll; i < Math.min(devices.size(), scroll + visible); i++) {
            String d = devices.get(i);
            int y = listY + (i - scroll) * ROW_H;
            addRenderableWidget(new PxButton(px + 10, y, pw - 20, 20,
                    Component.literal(VoiceScreen.deviceName(d)), "row", b -> pick(d))
                    .selected(d.equals(current))
                    .icon(d.equals(current) ? "icon_check" : (input ? "icon_mic" : "icon_speaker")));
        }

        addRenderableWidget(PxButton.of(px + pw / 2 - 40, py + ph - 26, 80, 20,
                Component.translatable("quadafen.button.back"), false, b -> onClose()).icon("icon_back"));
    }

    private void pick(String device) {
        VoicePrefs p = VoicePrefs.get();
        if (input) {
            p.input = device;
        } else {
            p.output = device;
        }
        p.save();
        VoiceClient.reopen();        // take effect now
        onClose();
    }

    @Override
    protected void renderContent(GuiGraphics g, int mouseX, int mouseY, float partial) {
        // Only the default entry is present, so the audio layer reported no devices.
        if (devices.size() <= 1) {
            Px.wrapped(g, Component.translatable("quadafen.voice.no_devices"),
                    px + pw / 2, py + ph / 2, pw - 40, 3, NgTheme.MUTED);
        }
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double delta) {
        // signum turns any wheel delta into exactly one row. Only the lower bound is applied here;
        // the upper bound comes from the clamp in build.
        scroll = Math.max(0, scroll - (int) Math.signum(delta));
        rebuild();
        return true;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
