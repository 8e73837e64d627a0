/*
 * Runs one server's world export through the single WorldExport held by NgClient. While that
 * export is idle or belongs to another server, build and renderContent show a confirm prompt whose
 * Save button calls start; once the export carries this server's id, both switch on its phase to
 * show the step list and progress bar, the DONE result with its paths, or the FAILED reason. The
 * export changes outside this screen, so tick rebuilds the buttons whenever the phase changes.
 * Closing acknowledges this server's export once it has stopped running and leaves a running one
 * going.
 */
package dev.quadafen.client.ui;

import com.google.gson.JsonObject;

import dev.quadafen.client.NgClient;
import dev.quadafen.client.ServerIcons;
import dev.quadafen.client.WorldExport;
import dev.quadafen.common.Wire;

import java.io.IOException;
import java.nio.file.Files;
import java.util.Locale;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * The export flow for one server: a confirm prompt before anything is written, then the
 * progress view while the export runs, then the result.
 */
public final class ServerDownloadScreen extends NgScreen {
    private final String id;
    /**
     * A positive version means a specific version was picked, described by picked; zero or less
     * means the latest, and the prompt then offers a version picker.
     */
    private final int version;
    /**
     * May be null, in which case the picked line shows 0 for both time and size.
     */
    private final JsonObject picked;
    /**
     * Phase that tick last acted on; starting null makes the first tick rebuild.
     */
    private WorldExport.Phase shown;

    public ServerDownloadScreen(Screen parent, String id, int version, JsonObject picked) {
        super(Component.translatable("quadafen.export.title"), parent, 300, 210);
        this.id = id;
        this.version = version;
        this.picked = picked;
    }

    private static WorldExport ex() {
        return NgClient.get().export;
    }

    /** The export in flight or finished is THIS server — then we show its progress, not the prompt. */
    private boolean mine() {
        WorldExport e = ex();
        // IDLE means no export at all; any other phase, including DONE and FAILED, counts as this
        // screen's when the server id matches.
        return e.phase() != WorldExport.Phase.IDLE && id.equals(e.nestId());
    }

    private JsonObject view() {
        return NgClient.get().nestAnywhere(id);
    }

    private void start() {
        JsonObject v = view();
        // When the server view is missing, a stub carrying only the id and a "?" name is passed so
        // the export still has something to start from.
        if (v == null) {
            v = new JsonObject();
            v.addProperty("id", id);
            v.addProperty("name", "?");
        }
        ex().start(v, version);
        // Rebuild right away so the buttons follow the new export state instead of waiting for
        // tick to see the phase change.
        rebuild();
    }

    @Override
    protected void build() {
        var mc = Minecraft.getInstance();
        WorldExport e = ex();
        int by = py + ph - 26;
        int cx = px + pw / 2;
        if (!mine()) {
            // Save stays visible but disabled when an export cannot start.
            boolean other = e.running();
            // Save needs no other export running, the client online, export supported and the
            // server known; a missing view also shows the gone message in the prompt.
            boolean can = !other && NgClient.get().online() && e.supported() && view() != null;

            addRenderableWidget(PxButton.of(px + 8, by, 96, 20,
                            Component.translatable("quadafen.export.save"), true, b -> start())
                    .icon("icon_download").enabled(can));
            // Only when no version is fixed: the picker opens with this screen as its parent.
            if (version <= 0) {
                addRenderableWidget(PxButton.of(px + 108, by, 96, 20,
                                Component.translatable("quadafen.export.pick_version"), false,
                                b -> mc.setScreen(new ServerVersionsScreen(this, id)))
                        .icon("icon_history")
                        .enabled(NgClient.get().online() && e.supported()));
            }
            addRenderableWidget(PxButton.of(px + pw - 66, by, 58, 20,
                            Component.translatable("quadafen.button.back"), false,
                            b -> onClose())
                    .icon("icon_back"));
            // Prompt mode ends here; the phase switch below applies only to this server's export.
            return;
        }
        switch (e.phase()) {
            case DONE -> {
                addRenderableWidget(PxButton.of(px + 8, by, 120, 20,
                                Component.translatable("quadafen.export.open_folder"), false, b -> {
                                    try {
                                        // Make sure the exports folder exists before asking the
                                        // platform to open it; if creation fails the open is still
                                        // tried.
                                        Files.createDirectories(WorldExport.exportsDir());
                                    } catch (IOException ignored) {
                                    }
                                    Util.getPlatform().openFile(WorldExport.exportsDir().toFile());
                                })
                        .icon("icon_download"));
                addRenderableWidget(PxButton.of(px + pw - 88, by, 80, 20,
                        Component.translatable("quadafen.button.close"), true, b -> onClose()));
            }
            case FAILED -> {
                addRenderableWidget(PxButton.of(px + 8, by, 96, 20,
                                Component.translatable("quadafen.export.retry"), false, b -> {
                                    // The failed result is acknowledged before start begins a new
                                    // export of the same server.
                                    e.acknowledge();
                                    start();
                                })
                        .icon("icon_refresh").enabled(NgClient.get().online()));
                addRenderableWidget(PxButton.of(px + pw - 88, by, 80, 20,
                        Component.translatable("quadafen.button.close"), true, b -> onClose()));
            }
            // Still running: Cancel stops the export, Hide just leaves it running.
            default -> {
                addRenderableWidget(PxButton.of(cx - 92, by, 88, 20,
                                Component.translatable("quadafen.button.cancel"), false, b -> {
                                    e.cancel();
                                    rebuild();
                                })
                        .icon("icon_cross"));
                addRenderableWidget(PxButton.of(cx + 4, by, 88, 20,
                        Component.translatable("quadafen.nest.hide"), false, b -> onClose()));
            }
        }
    }

    private enum Step {
        ASK, DOWNLOAD, WRITE, ZIP
    }

    /** Maps the export phase onto the step list shown in the progress view. */
    private static Step current(WorldExport e) {
        // ASKING and PACKING map directly; every other phase is split by the stage string, so only
        // stage "write" shows WRITE and anything else, null included, shows DOWNLOAD.
        return e.phase() == WorldExport.Phase.ASKING ? Step.ASK
                : e.phase() == WorldExport.Phase.PACKING ? Step.ZIP
                : "write".equals(e.stage()) ? Step.WRITE : Step.DOWNLOAD;
    }

    @Override
    protected void renderContent(GuiGraphics g, int mouseX, int mouseY, float partial) {
        WorldExport e = ex();
        int cx = px + pw / 2;
        JsonObject v = view();
        // The export's own name is used once it is for this server; otherwise the view's name,
        // with "?" when either is missing.
        String name = mine() ? e.name() : (v == null ? "?" : Wire.str(v, "name", "?"));
        ServerIcons.draw(g, v, cx - 8, py + 14, 16);
        Px.centered(g, Component.literal(Px.fit(name == null ? "?" : name, pw - 30)),
                cx, py + 33, NgTheme.ACCENT_TEXT);

        if (!mine()) {
            renderConfirm(g, e, v, cx);
            return;
        }
        switch (e.phase()) {
            case DONE -> {
                Atlas.drawScaled(g, "icon_check", cx - 16, py + 48, 2);
                Px.centered(g, Component.translatable("quadafen.export.done"), cx, py + 86, NgTheme.GREEN_TEXT);
                Px.centered(g, Component.translatable("quadafen.export.version_short", e.version(),
                        FriendsScreen.when(e.at())), cx, py + 98, NgTheme.MUTED);
                // Both paths are shown relative: the world under saves and the zip under
                // quadafen-exports, each named by the export's folder.
                String world = "saves/" + e.folder();
                String zip = "quadafen-exports/" + e.folder() + ".zip";
                Px.text(g, Component.translatable("quadafen.export.done.world",
                        Px.fit(world, pw - 90)), px + 16, py + 116, NgTheme.INK, pw - 32);
                Px.text(g, Component.translatable("quadafen.export.done.zip",
                        Px.fit(zip, pw - 90)), px + 16, py + 130, NgTheme.INK, pw - 32);
                Px.wrapped(g, Component.translatable("quadafen.export.done.hint"),
                        cx, py + 148, pw - 30, 2, NgTheme.MUTED);
            }
            case FAILED -> {
                Atlas.drawScaled(g, "icon_cross", cx - 16, py + 48, 2);
                // A cancel is reported as a muted notice, without the failure reason line.
                boolean cancelled = "cancelled".equals(e.error());
                Px.wrapped(g, Component.translatable(cancelled ? "quadafen.export.error.cancelled"
                                : "quadafen.export.failed"), cx, py + 88, pw - 40, 2,
                        cancelled ? NgTheme.MUTED : NgTheme.RED_TEXT);
                if (!cancelled) {
                    Px.wrapped(g, Component.translatable("quadafen.export.error."
                            + reasonKey(e.error())), cx, py + 108, pw - 40, 3, NgTheme.MUTED);
                }
            }
            default -> renderProgress(g, e, cx);
        }
    }

    /** The confirm prompt: what comes out, from whom, and what will happen with it. */
    private void renderConfirm(GuiGraphics g, WorldExport e, JsonObject v, int cx) {
        int y = py + 50;
        if (v == null) {
            Px.wrapped(g, Component.translatable("quadafen.nest.gone"), cx, y, pw - 40, 2,
                    NgTheme.MUTED);
            return;
        }
        Component which;
        if (version > 0) {
            long at = picked == null ? 0 : Wire.lnum(picked, "at", 0);
            long size = picked == null ? 0 : Wire.lnum(picked, "size", 0);
            which = Component.translatable("quadafen.export.picked_line", version,
                    FriendsScreen.when(at), NestProgressScreen.mb(size));
        } else {
            which = Component.translatable("quadafen.export.latest_line",
                    Wire.num(v, "version", 0), FriendsScreen.when(Wire.lnum(v, "lastPlayed", 0)),
                    NestProgressScreen.mb(Wire.lnum(v, "size", 0)));
        }
        Px.centered(g, which, cx, y, NgTheme.INK);
        y += 16;
        JsonObject host = Wire.obj(v, "host");
        if (host != null) {
            Px.wrapped(g, Component.translatable("quadafen.export.live", Wire.str(host, "name", "?")),
                    cx, y, pw - 30, 3, NgTheme.ACCENT_TEXT);
            y += 34;
        }
        Px.wrapped(g, Component.translatable("quadafen.export.what"), cx, y, pw - 30, 3,
                NgTheme.MUTED);
        y += 36;
        // Only the first applicable warning is shown, in the order offline, unsupported, another
        // export running.
        if (!NgClient.get().online()) {
            Px.wrapped(g, Component.translatable("quadafen.export.error.offline"), cx, y, pw - 30, 2,
                    NgTheme.RED_TEXT);
        } else if (!e.supported()) {
            Px.wrapped(g, Component.translatable("quadafen.export.error.unsupported"), cx, y, pw - 30,
                    2, NgTheme.RED_TEXT);
        } else if (e.running()) {
            Px.wrapped(g, Component.translatable("quadafen.export.other_running",
                    e.name() == null ? "?" : e.name()), cx, y, pw - 30, 2, NgTheme.ACCENT_TEXT);
        }
    }

    /** The step list, then the overall progress bar. */
    private void renderProgress(GuiGraphics g, WorldExport e, int cx) {
        Step now = current(e);
        int y = py + 50;
        int x = px + 46;
        for (Step s : Step.values()) {
            boolean active = s == now;
            // Steps before the current one count as done: with now WRITE, ASK and DOWNLOAD get a
            // check, WRITE the spinner and ZIP a grey dot.
            boolean done = s.ordinal() < now.ordinal();
            if (active) {
                Atlas.draw(g, "spin_" + Px.frame(8, 90), x, y - 4);
            } else {
                // Checks are drawn 4 px higher and dots 4 px further right than the spinner
                // position.
                Atlas.draw(g, done ? "icon_check" : "dot_offline", x + (done ? 0 : 4), y - (done ? 4 : 0));
            }
            Px.text(g, Component.translatable("quadafen.export.step." + s.name().toLowerCase(
                            Locale.ROOT)), x + 22, y,
                    active ? NgTheme.ACCENT_TEXT : (done ? NgTheme.INK : NgTheme.MUTED),
                    pw - 90);
            y += 16;
        }
        int barX = px + 30;
        int barW = pw - 60;
        int barY = y + 6;
        Atlas.draw(g, "bar", barX, barY, barW, 6);
        // Fraction done, capped at 1 and 0 while the total is unknown: done 30 of total 120 on a
        // 240 px bar fills 60 px, and any nonzero fill is at least 4 px wide.
        float frac = e.total() > 0 ? Math.min(1f, (float) e.done() / e.total()) : 0f;
        if (frac > 0) {
            Atlas.draw(g, "bar_fill", barX, barY, Math.max(4, (int) (barW * frac)), 6);
        }
        // The byte counts stay hidden during the ASK step even when a total is known.
        if (e.total() > 0 && now != Step.ASK) {
            Px.centered(g, NestProgressScreen.mb(e.done()) + " / "
                    + NestProgressScreen.mb(e.total()), cx, barY + 10, NgTheme.MUTED);
        }
        var hint = e.live() ? Component.translatable("quadafen.export.hint.live")
                : Component.translatable("quadafen.export.hint.running");
        Px.wrapped(g, hint, cx, py + ph - 52, pw - 30, 2,
                e.live() ? NgTheme.ACCENT_TEXT : NgTheme.MUTED);
    }

    static String reasonKey(String reason) {
        // Only reasons in this list keep their own error key; null and anything unknown fall back
        // to "other", so the translation key always comes from a fixed set.
        return reason == null ? "other" : switch (reason) {
            case "gone", "denied", "empty", "no_version", "busy", "server_busy", "unsupported",
                    "no_answer", "offline", "not_holder", "incompatible" -> reason;
            default -> "other";
        };
    }

    @Override
    public void tick() {
        super.tick();
        var p = ex().phase();
        // The export advances outside this screen, so buttons are rebuilt whenever its phase
        // differs from the one last seen.
        if (p != shown) {
            shown = p;
            rebuild();
        }
    }

    @Override
    public void onClose() {
        WorldExport e = ex();
        // A finished export of this server is acknowledged; a running one keeps going.
        if (mine() && !e.running()) {
            e.acknowledge();
        }
        minecraft.setScreen(parent);
    }
}
