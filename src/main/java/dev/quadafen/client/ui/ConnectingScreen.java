/*
 * Shows NgClient's current Joining as a checklist of stages with a pulsing progress bar, the
 * transport path and nest progress. It also offers buttons that suit the join phase. stage() folds
 * Joining.Phase and Connector.Step into the Stage enum; renderContent compares each listed stage
 * with it to draw it as active, done, skipped or pending. In the CHECK_MODS and FAILED phases the
 * checklist is replaced by a missing-mods warning or a rejection message. Closing the screen
 * cancels the join unless it has failed, is idle or is already entering.
 */
package dev.quadafen.client.ui;

import com.google.gson.JsonObject;

import dev.quadafen.client.Joining;
import dev.quadafen.client.NgClient;
import dev.quadafen.client.ServerIcons;
import dev.quadafen.common.Wire;
import dev.quadafen.common.net.Connector;
import dev.quadafen.common.net.Tunnel;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Shows the progress of joining a world stage by stage, with a mod
 *  preflight and a way to cancel the join in flight. */
public final class ConnectingScreen extends NgScreen {

    /** What the user sees. Derived from the joining phase and the
     *  connector step. */
    private enum Stage { ASK, FIND, DIRECT, RELAY, ENTER }

    public ConnectingScreen(Screen parent) {
        super(Component.translatable("quadafen.connect.title"), parent, 300, 210);
    }

    @Override
    protected void build() {
        Joining j = NgClient.get().joining;
        int by = py + ph - 26;
        int cx = px + pw / 2;
        // Buttons follow the phase: CHECK_MODS offers joining despite missing mods or cancelling,
        // FAILED and IDLE only go back, and every in-flight phase gets a cancel that also closes.
        switch (j.phase()) {
            case CHECK_MODS -> {
                addRenderableWidget(PxButton.of(cx - 124, by, 120, 20,
                        Component.translatable("quadafen.button.join_anyway"), true,
                        b -> j.confirmMods()));
                addRenderableWidget(PxButton.of(cx + 4, by, 80, 20,
                        Component.translatable("quadafen.button.cancel"), false,
                        b -> { j.cancel(); onClose(); }));
            }
            // Nothing is in flight here, so Back closes without calling cancel.
            case FAILED, IDLE -> addRenderableWidget(PxButton.of(cx - 40, by, 80, 20,
                    Component.translatable("quadafen.button.back"), false,
                    b -> onClose()).icon("icon_back"));
            default -> addRenderableWidget(PxButton.of(cx - 40, by, 80, 20,
                    Component.translatable("quadafen.button.cancel"), false,
                    b -> { j.cancel(); onClose(); }));
        }
    }

    @Override
    public boolean shouldCloseOnEsc() {
        return true;
    }

    @Override
    public void onClose() {
        Joining j = NgClient.get().joining;
        // Only in-flight phases are cancelled; ENTERING is excluded, so closing while the world is
        // being entered leaves the join running.
        if (j.phase() != Joining.Phase.FAILED && j.phase() != Joining.Phase.IDLE
                && j.phase() != Joining.Phase.ENTERING) {
            j.cancel();
        }
        super.onClose();
    }

    /**
     * Every phase before the connection (including CHECK_MODS, FAILED and IDLE) maps to ASK.
     * CONNECTING is split by connector step: no step yet, GATHER or EXCHANGE is FIND, PUNCH is
     * DIRECT, RELAY is RELAY, and any other step counts as ENTER.
     */
    private Stage stage(Joining j) {
        return switch (j.phase()) {
            case CHECK_MODS, FAILED, IDLE, ASKING, WAITING_HOST, WAITING_NEST -> Stage.ASK;
            case ENTERING -> Stage.ENTER;
            case CONNECTING -> {
                Connector.Step s = j.step();
                if (s == null || s == Connector.Step.GATHER || s == Connector.Step.EXCHANGE) yield Stage.FIND;
                yield switch (s) {
                    case PUNCH -> Stage.DIRECT;
                    case RELAY -> Stage.RELAY;
                    default    -> Stage.ENTER;
                };
            }
        };
    }

    @Override
    protected void renderContent(GuiGraphics g, int mouseX, int mouseY, float partial) {
        Joining j = NgClient.get().joining;
        int cx = px + pw / 2;
        JsonObject w = j.world();
        // Heading choice: the world name if non-empty, else a private-world label when "private"
        // is set, else an unknown-world label.
        String name = w == null ? "" : Wire.str(w, "name", "");
        Component head = !name.isEmpty()
                ? Component.translatable("quadafen.connect.world", name)
                : (w != null && Wire.bool(w, "private", false)
                        ? Component.translatable("quadafen.status.private_world")
                        : Component.translatable("quadafen.connect.world_unknown"));
        // Fitted to pw - 70 so the text does not run into the server icon drawn at the left edge.
        Px.centered(g, Component.literal(Px.fit(head.getString(), pw - 70)), cx, py + 16,
                NgTheme.ACCENT_TEXT);
        // The world icon is drawn only when joining a nest.
        if (j.nest() != null && w != null) ServerIcons.draw(g, w, px + 12, py + 8, 16);
        if (w != null && Wire.obj(w, "host") != null) {
            JsonObject host = Wire.obj(w, "host");
            Px.centered(g, Component.translatable("quadafen.connect.host",
                    Wire.str(host, "name", "?")), cx, py + 28, NgTheme.MUTED);
        }

        // The mods and failure views replace the checklist entirely, so both return early.
        if (j.phase() == Joining.Phase.CHECK_MODS) { renderMods(g, j, cx); return; }
        if (j.phase() == Joining.Phase.FAILED) {
            Atlas.drawScaled(g, "icon_cross", cx - 16, py + 50, 2);
            Px.wrapped(g, Component.translatable("quadafen.reject." + j.reason()),
                    cx, py + 92, pw - 40, 3, NgTheme.RED_TEXT);
            Px.wrapped(g, Component.translatable("quadafen.reject." + j.reason() + ".hint"),
                    cx, py + 120, pw - 40, 3, NgTheme.MUTED);
            return;
        }

        Stage now = stage(j);
        // When the connection goes through the relay, the DIRECT step
        // is crossed out rather than shown as done.
        List<Stage> shown = new ArrayList<>(List.of(Stage.ASK, Stage.FIND, Stage.DIRECT));
        // The list always has ASK, FIND, DIRECT and ENTER; RELAY is inserted before ENTER only
        // when the relay is current or the tunnel path is relay, giving 4 or 5 rows.
        if (now == Stage.RELAY || j.path() == Tunnel.Path.RELAY) shown.add(Stage.RELAY);
        shown.add(Stage.ENTER);
        int y = py + 46;
        int x = px + 40;
        for (Stage s : shown) {
            // Relies on Stage being declared in display order. Example with now = ENTER over
            // relay: ASK and FIND are done, DIRECT is not done but skipped, RELAY is done and
            // ENTER is active.
            boolean done = s.ordinal() < now.ordinal()
                && (s != Stage.DIRECT || (now != Stage.RELAY && j.path() != Tunnel.Path.RELAY));
            boolean skipped = s == Stage.DIRECT && (now == Stage.RELAY || (now == Stage.ENTER && j.path() == Tunnel.Path.RELAY));
            boolean active = s == now;
            if (active) Atlas.draw(g, "spin_" + Px.frame(8, 90), x, y - 4);
            else if (skipped) Atlas.draw(g, "icon_cross", x, y - 4);
            else if (done) Atlas.draw(g, "icon_check", x, y - 4);
            else Atlas.draw(g, "dot_offline", x + 4, y);
            // Built from the lower-cased stage name, for example quadafen.connect.stage.relay.
            String key = "quadafen.connect.stage." + s.name().toLowerCase();
            // Join requests word the first stage differently.
            if (s == Stage.ASK && j.isRequest()) key = "quadafen.connect.stage.ask_request";
            // While waiting on the nest, the first stage says so.
            if (s == Stage.ASK && j.phase() == Joining.Phase.WAITING_NEST) {
                key = "quadafen.connect.stage.nest_wait";
            }
            // Colour priority is active, then done, then skipped, then pending.
            int color = active ? NgTheme.ACCENT_TEXT : done ? NgTheme.INK : skipped ? NgTheme.DISABLED : NgTheme.MUTED;
            Px.text(g, Component.translatable(key), x + 22, y, color,
                    pw - 80);
            y += 18;
        }

        // Progress bar, pulsing gently around the current stage.
        int total = shown.size();
        // now is always one of the shown stages, because RELAY is added whenever now is RELAY, so
        // idx is never -1.
        int idx = shown.indexOf(now);
        int barX = px + 30;
        int barW = pw - 60;
        int barY = y + 6;
        Atlas.draw(g, "bar", barX, barY, barW, 6);
        // The fill centres on the current stage's slot and swings by ±0.2 of a slot. Example: 4
        // stages, idx 1, barW 240 gives frac between 1.3/4 and 1.7/4, a fill of 78 to 102 px.
        float frac = (idx + 0.5f + 0.4f * (float) Math.sin(System.currentTimeMillis() / 300.0) * 0.5f) / total;
        // Clamped to at least 4 px and at most the full bar width.
        int fill = Math.max(4, Math.min(barW, (int) (barW * frac)));
        Atlas.draw(g, "bar_fill", barX, barY, fill, 6);

        // Name the transport path once it is known.
        if (j.path() != null) {
            // The path id picks both the sprite and the translation key.
            String p = j.path().id();
            Atlas.draw(g, "path_" + p, cx - 40, barY + 12);
            Px.text(g, Component.translatable("quadafen.path." + p),
                    cx - 26, barY + 14, NgTheme.INK, 120);
        }
        // While the nest is being prepared, show who hosts it and how far along it is.
        if (j.phase() == Joining.Phase.WAITING_NEST) {
            // Host name falls back from the nest host to followingNext to the world's host name,
            // and finally to "?".
            String host = j.nestHost();
            if (host == null && j.followingNext() != null) host = j.followingNext();
            if (host == null && j.world() != null && Wire.obj(j.world(), "host") != null)
                host = Wire.str(Wire.obj(j.world(), "host"), "name", null);
            String st = j.nestStage();
            String who = host == null ? "?" : host;
            // download and upload also show the percentage, open shows only the host, and any
            // other stage shows a generic wait line.
            Component line = st.equals("download")
                    ? Component.translatable("quadafen.connect.nest.download", who, j.nestPct())
                    : st.equals("upload")
                    ? Component.translatable("quadafen.connect.nest.upload", who, j.nestPct())
                    : st.equals("open")
                    ? Component.translatable("quadafen.connect.nest.open", who)
                    : Component.translatable("quadafen.connect.nest.wait", who);
            Px.wrapped(g, line, cx, py + ph - 50, pw - 30, 2, NgTheme.ACCENT_TEXT);
        } else if (!j.missingMods().isEmpty()) {
            Px.centered(g, Component.translatable("quadafen.mods.missing", j.missingMods().size()),
                    cx, py + ph - 40, NgTheme.RED_TEXT);
        }
    }

    /**
     * Lists at most nine missing mod names, three per line, then a count of the rest. With 11
     * mods: three full lines, then "more" with 2. With 7 mods: two full lines, then the leftover
     * single name is flushed after the loop.
     */
    private void renderMods(GuiGraphics g, Joining j, int cx) {
        Atlas.draw(g, "icon_bell", cx - 8, py + 42);
        Px.wrapped(g, Component.translatable("quadafen.mods.warning", j.missingMods().size()),
                cx, py + 62, pw - 40, 2, NgTheme.ACCENT_TEXT);
        int y = py + 86;
        int shown = 0;
        StringBuilder line = new StringBuilder();
        for (String m : j.missingMods()) {
            if (shown >= 9) break;
            line.append(m).append("  ");
            shown++;
            if (shown % 3 == 0) {
                Px.centered(g, Px.fit(line.toString().trim(), pw - 40), cx, y, NgTheme.RED_TEXT);
                y += 11;
                line.setLength(0);
            }
        }
        // Flushes a final line holding fewer than three names.
        if (line.length() > 0) {
            Px.centered(g, Px.fit(line.toString().trim(), pw - 40), cx, y, NgTheme.RED_TEXT);
            y += 11;
        }
        if (j.missingMods().size() > shown) {
            Px.centered(g, Component.translatable("quadafen.mods.more",
                    j.missingMods().size() - shown), cx, y, NgTheme.MUTED);
        }
        Px.wrapped(g, Component.translatable("quadafen.mods.hint"),
                cx, py + ph - 58, pw - 40, 3, NgTheme.MUTED);
    }
}
