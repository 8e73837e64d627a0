/*
 * Lists the other voice players with a volume slider, a local mute button and, for players who can
 * manage voice, a server mute button. build refills rows from the voice client, skipping the local
 * player, and adds widgets for the visible window. renderContent draws names, heads and status
 * lines from the same rows and window, so drawings and widgets line up. A tick counter rebuilds
 * every 40 ticks, except while a mouse button is down, so that refreshes do not replace widgets in
 * the middle of a click or drag.
 */
package dev.quadafen.client.ui;

import dev.quadafen.names.NameStyle;
import dev.quadafen.names.Names;
import dev.quadafen.voice.VoiceClient;
import dev.quadafen.voice.VoicePrefs;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.Component;

/**
 * The other voice players, each with its own volume and a local mute.
 * Server mute buttons are shown only to players who can manage voice.
 */
public final class VoicePlayersScreen extends NgScreen {

    private static final int ROW_H = 26;

    /**
     * Refilled on each build; renderContent reads this list rather than asking the voice client
     * again.
     */
    private final List<PlayerInfo> rows = new ArrayList<>();
    private int listX, listY, listW, listH;
    private int scroll;
    private int ticks;
    /**
     * True from any mouse press until the release.
     */
    private boolean dragging;

    public VoicePlayersScreen(Screen parent) {
        super(Component.translatable("quadafen.voice.players_title"), parent, 340, 236);
    }

    @Override protected void build() {
        Minecraft mc = Minecraft.getInstance();
        VoicePrefs p = VoicePrefs.get();

        listX = px + 8;
        listY = py + 30;
        listW = pw - 16;
        // With ph = 236, listH is 176 and 176 / 26 gives 6 visible rows.
        listH = ph - 30 - 30;

        rows.clear();
        UUID me = mc.player == null ? null : mc.player.getUUID();
        // When there is no local player, me is null and no profile id matches it, so every voice
        // player is listed.
        for (PlayerInfo i : VoiceClient.players())
            if (!i.getProfile().getId().equals(me)) rows.add(i);

        int visible = listH / ROW_H;
        scroll = Math.max(0, Math.min(scroll, Math.max(0, rows.size() - visible)));
        boolean manage = VoiceClient.canManage();

        for (int i = scroll; i < Math.min(rows.size(), scroll + visible); i++) {
            UUID id = rows.get(i).getProfile().getId();
            int y = listY + (i - scroll) * ROW_H;
            int right = listX + listW - 4;

            // Buttons are placed from the right edge leftward, with right moving 24 px after each
            // one.
            if (manage) {
                boolean sm = VoiceClient.serverMuted(id);
                addRenderableWidget(PxButton.icon(right - 20, y + 3,
                        sm ? "icon_block" : "icon_broadcast",
                        Component.translatable(sm
                                ? "quadafen.voice.server_unmute" : "quadafen.voice.server_mute"),
                        b -> { VoiceClient.serverMute(id, !sm); rebuildSoon(); })
                        .selected(sm));
                right -= 24;
            }
            boolean muted = p.isMuted(id);
            addRenderableWidget(PxButton.icon(right - 20, y + 3,
                    muted ? "icon_speaker_off" : "icon_speaker",
                    Component.translatable(muted ? "quadafen.voice.unmute_player"
                            : "quadafen.voice.mute_player"),
                    b -> { p.setMuted(id, !muted); p.save(); rebuild(); }));
            right -= 24;
            // The range is 0 to 200, shown as a percent; each change sets the volume, and prefs
            // are saved only when the slider reports it is done.
            PxSlider vol = new PxSlider(right - 120, y + 6, 120, 0, Component.empty(),
                    0, 200, 5, p.volumeOf(id), v -> v + "%", v -> p.setVolume(id, v))
                    .onDone(v -> p.save());
            // A muted player's slider is inactive.
            vol.active = !muted;
            addRenderableWidget(vol);
        }

        addRenderableWidget(PxButton.of(px + pw / 2 - 40, py + ph - 26, 80, 20,
                Component.translatable("quadafen.button.back"), false, b -> onClose()).icon("icon_back"));
    }

    /**
     * Setting ticks to 30 makes the next multiple of 40, and so the next rebuild, come 10 ticks
     * later.
     */
    private void rebuildSoon() { ticks = 30; }

    @Override public void tick() {
        super.tick();
        // Refresh every 40 ticks, but not while a mouse button is held down.
        if (++ticks % 40 == 0 && !dragging) rebuild();
    }

    @Override public boolean mouseClicked(double mx, double my, int button) {
        dragging = true;
        return super.mouseClicked(mx, my, button);
    }

    @Override public boolean mouseReleased(double mx, double my, int button) {
        dragging = false;
        return super.mouseReleased(mx, my, button);
    }

    @Override protected boolean rebuildOnChange() { return false; }

    @Override protected void renderContent(GuiGraphics g, int mouseX, int mouseY, float partial) {
        Px.text(g, Component.translatable(VoiceClient.canManage()
                        ? "quadafen.voice.players_hint_admin" : "quadafen.voice.players_hint"),
                px + 10, py + 16, NgTheme.MUTED, pw - 20);

        Atlas.draw(g, "inset", listX - 2, listY - 2, listW + 4, listH + 2);
        if (rows.isEmpty()) {
            Px.wrapped(g, Component.translatable("quadafen.voice.players_empty"),
                    px + pw / 2, listY + listH / 2 - 10, listW - 40, 3, NgTheme.MUTED);
            return;
        }
        int visible = listH / ROW_H;
        // Width left for the name and sub line after the head, slider and buttons; with listW =
        // 324 it is 138 px, or 114 px when server mute buttons are shown.
        int nameW = listW - 30 - 120 - 28 - (VoiceClient.canManage() ? 24 : 0) - 8;
        for (int i = scroll; i < Math.min(rows.size(), scroll + visible); i++) {
            PlayerInfo info = rows.get(i);
            UUID id = info.getProfile().getId();
            int y = listY + (i - scroll) * ROW_H;
            Atlas.draw(g, "row", listX, y, listW, ROW_H - 1);
            String name = info.getProfile().getName();
            Heads.draw(g, id.toString(), name, listX + 5, y + 5);
            int tx = listX + 26;
            boolean talking = VoiceClient.talking(id);
            if (talking) Atlas.draw(g, "icon_speaker", tx, y + 1);
            // The name moves 17 px right to make room for the speaker icon while the player is
            // talking.
            int nx = tx + (talking ? 17 : 0);
            NameStyle s = Names.clientTable.getOrDefault(id, NameStyle.EMPTY);
            Component shown = s.display(Component.literal(name));
            g.drawString(Px.font(), Px.fit(shown.getString(), nameW - (nx - tx)),
                    nx, y + 4, NgTheme.INK, false);
            // Sub line: why this row looks the way it does.
            Component sub = VoiceClient.serverMuted(id)
                    ? Component.translatable("quadafen.voice.row.server_muted")
                    : VoicePrefs.get().isMuted(id) ? Component.translatable("quadafen.voice.row.muted")
                    : talking ? Component.translatable("quadafen.voice.row.talking") : Component.empty();
            // A server mute takes precedence over a local mute and over talking, and it is drawn
            // in red.
            Px.text(g, sub, tx, y + 14,
                    VoiceClient.serverMuted(id) ? NgTheme.RED_TEXT : NgTheme.MUTED, nameW);
        }
    }

    @Override public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double delta) {
        scroll = Math.max(0, scroll - (int) Math.signum(delta));
        rebuild();
        return true;
    }

    /**
     * Keeps the game running while this screen is open.
     */
    @Override public boolean isPauseScreen() { return false; }
}
