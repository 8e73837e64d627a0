/*
 * Shows the state of the NestClient held by NgClient: a step list, a progress bar and a byte
 * counter while an operation runs, and a result view once it is done, failed, idle or hosting.
 * build() chooses the buttons from the phase: a "no_slot" failure offers a jump to SlotsScreen,
 * finished phases get a close button, and uploading or closing gets a hide button. tick() closes
 * the screen once a hosted world has loaded, and onClose acknowledges the operation before going
 * back to the parent or the title screen.
 */
package dev.quadafen.client.ui;

import dev.quadafen.client.NestClient;
import dev.quadafen.client.NgClient;
import dev.quadafen.client.ServerIcons;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.network.chat.Component;

/**
 * The progress screen for nesting a world: shows the steps, a progress bar
 * and the result of the current {@link NestClient} operation.
 */
public final class NestProgressScreen extends NgScreen {
    /** Steps shown in the progress list. */
    private enum Step { COPY, SCAN, UPLOAD, DOWNLOAD, OPEN }

    public NestProgressScreen(Screen parent) {
        super(Component.translatable("quadafen.nest.progress_title"), parent, 300, 200);
    }

    @Override
    protected void build() {
        NestClient nest = NgClient.get().nest;
        int by = py + ph - 26;
        int cx = px + pw / 2;
        // Checked before the general finished-phase branch so this failure gets its own two
        // buttons.
        if (nest.phase() == NestClient.Phase.FAILED && "no_slot".equals(nest.error())) {
            addRenderableWidget(PxButton.of(cx - 124, by, 150, 20,
                    Component.translatable("quadafen.nest.no_slot.go"), true, b -> {
                // Acknowledged before leaving, like onClose.
                nest.acknowledge();
                minecraft.setScreen(new SlotsScreen(
                        parent instanceof NestProgressScreen || parent == null ? new TitleScreen() : parent,
                        null));
            }).icon("icon_key"));
            addRenderableWidget(PxButton.of(cx + 30, by, 94, 20,
                    Component.translatable("quadafen.button.close"), false, b -> onClose()));
            return;
        }
        // Hide calls onClose exactly as close does; in every other phase no button is added.
        if (nest.phase() == NestClient.Phase.DONE || nest.phase() == NestClient.Phase.FAILED
                || nest.phase() == NestClient.Phase.IDLE) {
            addRenderableWidget(PxButton.of(cx - 40, by, 80, 20,
                    Component.translatable("quadafen.button.close"), true, b -> onClose()));
        } else if (nest.phase() == NestClient.Phase.UPLOADING
                || nest.phase() == NestClient.Phase.CLOSING) {
            addRenderableWidget(PxButton.of(cx - 50, by, 100, 20,
                    Component.translatable("quadafen.nest.hide"), false, b -> onClose()));
        }
    }

    /**
     * Example: CREATING lists COPY, SCAN, UPLOAD; DOWNLOADING or OPENING lists DOWNLOAD, OPEN.
     */
    private List<Step> steps(NestClient nest) {
        List<Step> out = new ArrayList<>();
        switch (nest.phase()) {
            case CREATING -> { // fresh nest: copy, scan, upload
                out.add(Step.COPY);
                out.add(Step.SCAN);
                out.add(Step.UPLOAD);
            }
            case DOWNLOADING, OPENING -> { // join: download, then open
                out.add(Step.DOWNLOAD);
                out.add(Step.OPEN);
            }
            default -> { // other phases: scan, upload
                out.add(Step.SCAN);
                out.add(Step.UPLOAD);
            }
        }
        return out;
    }

    /**
     * The same stage maps to different steps by phase: "copy" or "wait" give COPY only while
     * CREATING, and "scan" or "save" give DOWNLOAD while DOWNLOADING. Any unlisted stage gives
     * UPLOAD.
     */
    private static Step current(NestClient nest) {
        return switch (nest.stage()) {
            case "copy", "wait" -> nest.phase() == NestClient.Phase.CREATING ? Step.COPY : Step.SCAN;
            case "scan", "save" -> nest.phase() == NestClient.Phase.DOWNLOADING ? Step.DOWNLOAD : Step.SCAN;
            case "download", "write" -> Step.DOWNLOAD;
            case "open" -> Step.OPEN;
            default -> Step.UPLOAD;
        };
    }

    @Override
    protected void renderContent(GuiGraphics g, int mouseX, int mouseY, float partial) {
        NestClient nest = NgClient.get().nest;
        int cx = px + pw / 2;
        // A missing name is shown as empty text.
        String name = nest.name() == null ? "" : nest.name();
        ServerIcons.draw(g, nest.view(), cx - 8, py + 14, 16);
        Px.centered(g, Component.literal(Px.fit(name, pw - 30)), cx, py + 33, NgTheme.ACCENT_TEXT);

        if (nest.phase() == NestClient.Phase.DONE) {
            Atlas.drawScaled(g, "icon_check", cx - 16, py + 52, 2);
            // Falls back to the "saved" text when no done key is set; the name fills the text's
            // argument.
            Px.wrapped(g, Component.translatable(nest.doneKey() == null
                    ? "quadafen.nest.done.saved" : nest.doneKey(), name),
                    cx, py + 92, pw - 40, 3, NgTheme.GREEN_TEXT);
            return;
        }
        if (nest.phase() == NestClient.Phase.FAILED) {
            Atlas.drawScaled(g, "icon_cross", cx - 16, py + 52, 2);
            Px.wrapped(g, Component.translatable("quadafen.nest.failed"), cx, py + 92, pw - 40, 2, NgTheme.RED_TEXT);
            Px.wrapped(g, Component.translatable("quadafen.nest.error." + reasonKey(nest.error())),
                    cx, py + 116, pw - 40, 3, NgTheme.MUTED);
            return;
        }
        // Idle and hosting show the saved text without the step list.
        if (nest.phase() == NestClient.Phase.IDLE || nest.phase() == NestClient.Phase.HOSTING) {
            Px.wrapped(g, Component.translatable("quadafen.nest.done.saved", name),
                    cx, py + 80, pw - 40, 3, NgTheme.MUTED);
            return;
        }

        // the step list
        List<Step> steps = steps(nest);
        Step now = current(nest);
        int y = py + 52;
        int x = px + 46;
        // A step not in the list (indexOf gives -1) marks the first step as active. Example:
        // CREATING with stage "scan" gives idx 1, so COPY shows a check, SCAN a spinner and UPLOAD
        // a dot.
        int idx = Math.max(0, steps.indexOf(now));
        for (int i = 0; i < steps.size(); i++) {
            Step step = steps.get(i);
            boolean active = i == idx;
            boolean done = i < idx;
            if (active) Atlas.draw(g, "spin_" + Px.frame(8, 90), x, y - 4);
            else if (done) Atlas.draw(g, "icon_check", x, y - 4);
            else Atlas.draw(g, "dot_offline", x + 4, y);
            Px.text(g, Component.translatable("quadafen.nest.step." + step.name().toLowerCase()),
                    x + 22, y, active ? NgTheme.ACCENT_TEXT : done ? NgTheme.INK : NgTheme.MUTED, pw - 90);
            // 18 px per step; the bar is placed below the last step.
            y += 18;
        }

        // progress bar and byte counter during the upload / download
        int barX = px + 30;
        int barW = pw - 60;
        int barY = y + 8;
        Atlas.draw(g, "bar", barX, barY, barW, 6);
        // Clamped to 1, and 0 while the total is unknown. Example: 3 MB done of 12 MB is 0.25, so
        // 60 of the 240-px bar is filled.
        float frac = nest.total() > 0 ? Math.min(1f, nest.done() / (float) nest.total()) : 0f;
        // At least 4 px, so a small start is still visible.
        if (frac > 0f) Atlas.draw(g, "bar_fill", barX, barY, Math.max(4, (int) (barW * frac)), 6);
        if (nest.total() > 0) {
            String bytes = mb(nest.done()) + " / " + mb(nest.total());
            Px.centered(g, bytes, cx, barY + 11, NgTheme.MUTED);
        }

        Px.wrapped(g, Component.translatable("quadafen.nest.hint." + nest.phase().name().toLowerCase()),
                cx, py + ph - 52, pw - 40, 2, NgTheme.MUTED);
    }

    /**
     * Below 1 MiB it shows whole KB, never less than 1: 500 bytes is "1 KB" and 300000 is "292
     * KB"; 5242880 bytes is "5.0 MB". Locale.ROOT keeps a dot as the decimal separator.
     */
    static String mb(long bytes) {
        if (bytes < 1024 * 1024) return Math.max(1, bytes / 1024) + " KB";
        return String.format(Locale.ROOT, "%.1f MB", bytes / (1024.0 * 1024.0));
    }

    /** Server reason codes with translatable text; everything unknown falls back to "other". */
    static String reasonKey(String reason) {
        // A null reason becomes "" and therefore "other"; each listed code maps to its own key.
        return switch (reason == null ? "" : reason) {
            case "full", "too_big", "not_holder", "wrong_state", "open_timeout",
                    "publish", "incompatible", "no_slot", "limit", "rate", "stale", "maintenance"
                    -> reason;
            default -> "other";
        };
    }

    @Override
    public void tick() {
        super.tick();
        NestClient nest = NgClient.get().nest;
        // close once the hosted world is loaded
        if (nest.phase() == NestClient.Phase.HOSTING && minecraft.level != null) minecraft.setScreen(null);
    }

    @Override
    public void onClose() {
        // The operation is acknowledged before the screen changes, on every path out through
        // onClose.
        NgClient.get().nest.acknowledge();
        minecraft.setScreen(parent instanceof NestProgressScreen || parent == null ? new TitleScreen() : parent);
    }

    @Override
    public boolean shouldCloseOnEsc() {
        // Esc is refused while downloading, opening or creating, and allowed in every other phase.
        NestClient.Phase phase = NgClient.get().nest.phase();
        return phase != NestClient.Phase.DOWNLOADING
                && phase != NestClient.Phase.OPENING
                && phase != NestClient.Phase.CREATING;
    }
}
