package dev.quadafen.client.ui;

import dev.quadafen.client.NgClient;

import java.util.List;
import java.util.stream.Collectors;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Leaving a Nest server: hand the world to a connected player, either leaving or staying afterwards, or end the
 * session for everyone.
 */
public final class LeaveServerScreen extends NgScreen {

    /**
     * Can run past the list; build() wraps it with floorMod, so 3 guests and pick 3 select guest
     * 0. A shrinking list is also covered.
     */
    private int pick; // index into the guest list, rotated by the Next button

    public LeaveServerScreen(Screen parent) {
        super(Component.translatable("quadafen.leave.title"), parent, 320, 210);
    }

    private List<ServerPlayer> guests() {
        return NgClient.get().hosting.guests();
    }

    @Override
    protected void build() {
        NgClient ng = NgClient.get();
        List<ServerPlayer> guests = guests();
        int cx = px + pw / 2;
        int y = py + 66;
        if (!guests.isEmpty()) {
            pick = Math.floorMod(pick, guests.size());
            ServerPlayer next = guests.get(pick);
            // Captured at build time, so both hand-off buttons target the guest named on the Next
            // button.
            String uuid = next.getUUID().toString();
            addRenderableWidget(PxButton.of(cx - 80, y - 24, 160, 20,
                    Component.translatable("quadafen.leave.next", next.getGameProfile().getName()),
                    false, b -> {
                // Rebuild re-wraps pick and relabels the buttons.
                pick++;
                rebuild();
            }).icon("icon_handoff").tip(Component.translatable("quadafen.leave.next_tip")));
            // Hand the world to the chosen guest and leave.
            addRenderableWidget(PxButton.of(cx - 130, y + 6, 260, 20,
                    Component.translatable("quadafen.leave.hand_leave"), true, b -> {
                ng.nest.handOff(uuid, false);
                minecraft.setScreen(null);
            }).icon("icon_leave"));
            // Hand the world to the chosen guest and stay.
            addRenderableWidget(PxButton.of(cx - 130, y + 30, 260, 20,
                    Component.translatable("quadafen.leave.hand_stay"), false, b -> {
                ng.nest.handOff(uuid, true);
                minecraft.setScreen(null);
            }).icon("icon_handoff"));
        }
        // End the whole Nest session without handing off; asks for confirmation while guests are connected.
        if (ng.nest.hosting()) {
            addRenderableWidget(PxButton.of(cx - 130, y + 54, 260, 20,
                    Component.translatable("quadafen.leave.end_all"), false, b -> {
                if (guests.isEmpty()) {
                    // No guests: nothing to confirm.
                    ng.nest.leave(null, false);
                    minecraft.setScreen(null);
                    return;
                }
                // Name the guests in the confirmation rather than just counting them.
                String names = guests.stream().map(p -> p.getGameProfile().getName())
                        .collect(Collectors.joining(", "));
                // Declining returns to this screen, keeping the current pick.
                minecraft.setScreen(new NgConfirmScreen(yes -> {
                    if (yes) {
                        ng.nest.leave(null, false);
                        minecraft.setScreen(null);
                    } else minecraft.setScreen(this);
                }, Component.translatable("quadafen.leave.end_all_confirm", names),
                        Component.translatable("quadafen.leave.end_all_detail")));
            }).icon("icon_upload").color(NgTheme.RED_TEXT));
        }
        // Cancel is always present, even when no other action is available.
        addRenderableWidget(PxButton.of(cx - 40, py + ph - 26, 80, 20,
                Component.translatable("quadafen.button.cancel"), false, b -> onClose()));
    }

    @Override
    protected void renderContent(GuiGraphics g, int mx, int my, float pt) {
        NgClient ng = NgClient.get();
        int cx = px + pw / 2;
        Component head = ng.nest.hosting()
                ? Component.translatable("quadafen.leave.server", ng.nest.name())
                : Component.translatable("quadafen.leave.plain");
        Px.wrapped(g, head, cx, py + 16, pw - 30, 2, NgTheme.ACCENT_TEXT);
        if (guests().isEmpty()) {
            // No guests to hand off to.
            Px.wrapped(g, Component.translatable("quadafen.leave.alone"), cx, py + 48, pw - 40, 3, NgTheme.MUTED);
        }
        if (!ng.nest.hosting()) {
            Px.wrapped(g, Component.translatable("quadafen.leave.plain_note"), cx, py + ph - 56, pw - 30, 3, NgTheme.MUTED);
        }
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game from pausing while this screen is open.
        return false;
    }
}
