/*
 * Lists the players of the current connection, the local player first and the rest by lowercase
 * name, with an edit button on each visible row that opens NameEditScreen. The constructor calls
 * NamesClient.ask(). build() refills the rows and adds buttons only for the rows in the scroll
 * window. tick() rebuilds when the client table object or the edit permission changes, and every
 * 40 ticks. renderContent draws each row's styled name from Names.clientTable.
 */
package dev.quadafen.client.ui;

import dev.quadafen.names.NameStyle;
import dev.quadafen.names.Names;
import dev.quadafen.names.NamesClient;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.Component;

/** Player list of the current server with edit buttons (admins and each player for themselves). */
public final class NamesScreen extends NgScreen {
    /**
     * Rows are drawn 24 px high, so a 25-px pitch leaves a 1-px gap.
     */
    private static final int ROW_H = 25;

    private final List<PlayerInfo> rows = new ArrayList<>();
    private int listX;
    private int listY;
    private int listW;
    private int listH;
    /**
     * Index of the first visible row; build() clamps it to the current list.
     */
    private int scroll;
    /**
     * Fingerprint of the table identity and the permission flag from the last rebuild; -1 makes
     * the first tick rebuild in practice.
     */
    private int seenTable = -1;
    /**
     * Counts ticks for the rebuild every 40 ticks, which also picks up players joining and
     * leaving.
     */
    private int ticks;

    public NamesScreen(Screen parent) {
        super(Component.translatable("quadafen.names.title"), parent, 320, 222);
        NamesClient.ask();
    }

    @Override
    protected void build() {
        Minecraft mc = Minecraft.getInstance();
        listX = px + 8;
        listY = py + 30;
        listW = pw - 16;
        // Leaves 30 px above the list for the hint and 30 px below it for the back button.
        listH = ph - 30 - 30;

        rows.clear();
        UUID me = mc.player == null ? null : mc.player.getUUID();
        // With no connection, or while NamesClient is not available, the list stays empty and
        // renderContent shows a message instead.
        if (mc.getConnection() != null && NamesClient.available()) {
            rows.addAll(mc.getConnection().getOnlinePlayers());
            // The first key is false only for the local player, and false sorts before true, so
            // that player comes first; with no local player, every key is true and the order is by
            // name alone.
            rows.sort(Comparator
                    .comparing((PlayerInfo i) -> !i.getProfile().getId().equals(me))
                    .thenComparing(i -> i.getProfile().getName().toLowerCase()));
        }

        // With ph = 222, listH is 162, and 162 / 25 gives 6 visible rows.
        int visible = listH / ROW_H;
        // Example: 10 players with 6 visible clamp scroll into 0..4.
        scroll = Math.max(0, Math.min(scroll, Math.max(0, rows.size() - visible)));

        for (int i = scroll; i < Math.min(rows.size(), scroll + visible); i++) {
            PlayerInfo info = rows.get(i);
            UUID id = info.getProfile().getId();
            boolean mine = id.equals(me);
            // Rows of other players get no button unless the client may edit others; mine is
            // passed as PxButton.of's boolean flag, the slot other screens set to true for their
            // main action.
            if (!mine && !Names.clientCanEditOthers) continue;
            // The 2-px offset centers the 20-px button in a 24-px row.
            int y = listY + (i - scroll) * ROW_H + 2;
            addRenderableWidget(PxButton.of(listX + listW - 63, y, 60, 20,
                    Component.translatable("quadafen.names.edit"), mine,
                    b -> mc.setScreen(new NameEditScreen(this, id, info.getProfile().getName())))
                    .icon("icon_crown"));
        }

        addRenderableWidget(PxButton.of(px + pw / 2 - 40, py + ph - 26, 80, 20,
                Component.translatable("quadafen.button.back"), false, b -> onClose())
                .icon("icon_back"));
    }

    @Override
    public void tick() {
        super.tick();
        // identityHashCode changes only when Names.clientTable is replaced by another object, not
        // when it is changed in place; the low bit carries the permission flag.
        int now = System.identityHashCode(Names.clientTable) ^ (Names.clientCanEditOthers ? 1 : 0);
        if (now != seenTable || ++ticks % 40 == 0) {
            seenTable = now;
            rebuild();
        }
    }

    @Override
    protected void renderContent(GuiGraphics g, int mouseX, int mouseY, float partial) {
        Minecraft mc = Minecraft.getInstance();
        Component hint = Component.translatable(Names.clientCanEditOthers
                ? "quadafen.names.hint_admin" : "quadafen.names.hint_self");
        Px.text(g, hint, px + 10, py + 16, NgTheme.MUTED, pw - 20);

        Atlas.draw(g, "inset", listX - 2, listY - 2, listW + 4, listH + 2);
        // The empty-list message depends on whether a world is loaded.
        if (rows.isEmpty()) {
            Px.wrapped(g, Component.translatable(mc.level == null ? "quadafen.names.no_world"
                    : "quadafen.names.unavailable"), px + pw / 2, listY + listH / 2 - 10, listW - 40, 3, NgTheme.MUTED);
            return;
        }

        // Same window as build(), so each drawn row lines up with its button.
        int visible = listH / ROW_H;
        for (int i = scroll; i < Math.min(rows.size(), scroll + visible); i++) {
            PlayerInfo info = rows.get(i);
            int y = listY + (i - scroll) * ROW_H;
            Atlas.draw(g, "row", listX, y, listW, 24);
            String name = info.getProfile().getName();
            Heads.draw(g, info.getProfile().getId().toString(), name, listX + 5, y + 4);

            // Looked up every frame, so styles refresh without a rebuild.
            NameStyle style = Names.clientTable.getOrDefault(info.getProfile().getId(), NameStyle.EMPTY);
            Component shown = style.display(Component.literal(name));
            int tx = listX + 26;
            g.fill(tx - 2, y + 1, tx + Px.font().width(shown) + 2, y + 11, 0xFF13233A);
            g.drawString(Px.font(), shown, tx, y + 3, 0xFFFFFFFF, false);
            Component title = style.titleLine();
            // A title line is shown after the "above" label; otherwise a player with a nickname
            // also shows their real name in parentheses.
            if (title != null) {
                Component above = Component.translatable("quadafen.names.above");
                int aw = Px.font().width(above);
                g.drawString(Px.font(), above, tx, y + 13, NgTheme.MUTED, false);
                g.fill(tx + aw - 1, y + 12, tx + aw + Px.font().width(title) + 3, y + 22, 0xFF13233A);
                g.drawString(Px.font(), title, tx + aw + 1, y + 13, 0xFFFFFFFF, false);
            } else if (!style.nick().isEmpty()) {
                Px.text(g, "(" + name + ")", tx, y + 13, NgTheme.DISABLED, listW - 100);
            }
        }
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double delta) {
        // signum moves one row per wheel event whatever the delta; scrolling up (positive delta)
        // lowers the index. The upper bound is applied by the rebuild.
        scroll = Math.max(0, scroll - (int) Math.signum(delta));
        rebuild();
        return true;
    }
}
