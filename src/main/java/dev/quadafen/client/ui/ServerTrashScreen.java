/*
 * Lists deleted servers from the trash array in NgClient's social data, and gives each row a
 * restore button that sends nest_undelete with that entry's id. build and renderContent each read
 * the list again and both cap it at listH / ROW_H rows, so the buttons line up with the drawn
 * rows. There is no scrolling, so entries past that count are neither drawn nor restorable here.
 */
package dev.quadafen.client.ui;

import com.google.gson.JsonObject;

import dev.quadafen.client.NgClient;
import dev.quadafen.common.Wire;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Deleted servers, with one click to take each back. */
public final class ServerTrashScreen extends NgScreen {
    private static final int ROW_H = 24;
    private int listX, listY, listW, listH;

    public ServerTrashScreen(Screen parent) {
        super(Component.translatable("quadafen.nest.trash_title"), parent, 320, 200);
    }

    private List<JsonObject> trash() {
        return Wire.objs(NgClient.get().social(), "trash");
    }

    @Override
    protected void build() {
        listX = px + 8;
        listY = py + 30;
        listW = pw - 16;
        // 30 pixels above the list and 32 below leave room for the hint and the back button; a
        // panel height of 200 would give listH 138 and 138 / 24 = 5 rows.
        listH = ph - 30 - 32;
        List<JsonObject> t = trash();
        for (int i = 0; i < Math.min(t.size(), listH / ROW_H); i++) {
            String id = Wire.str(t.get(i), "id", "");
            // Each button sits 2 pixels below its row top and 4 pixels in from the list's right
            // edge. The click only sends the request; the list changes when the social data does.
            addRenderableWidget(PxButton.of(listX + listW - 84, listY + i * ROW_H + 2, 80, 20,
                    Component.translatable("quadafen.nest.trash_restore"), true,
                    b -> NgClient.get().send("nest_undelete", m -> m.addProperty("nest", id)))
                    .icon("icon_history"));
        }
        addRenderableWidget(PxButton.of(px + pw / 2 - 40, py + ph - 26, 80, 20,
                Component.translatable("quadafen.button.back"), false, b -> onClose()).icon("icon_back"));
    }

    @Override
    protected void renderContent(GuiGraphics g, int mx, int my, float pt) {
        Px.text(g, Component.translatable("quadafen.nest.trash_hint"), px + 10, py + 16, NgTheme.MUTED, pw - 20);
        Atlas.draw(g, "inset", listX - 2, listY - 2, listW + 4, listH + 2);
        List<JsonObject> t = trash();
        if (t.isEmpty()) {
            Px.centered(g, Component.translatable("quadafen.nest.trash_empty"),
                    px + pw / 2, listY + listH / 2, NgTheme.MUTED);
            return;
        }
        for (int i = 0; i < Math.min(t.size(), listH / ROW_H); i++) {
            JsonObject entry = t.get(i);
            int y = listY + i * ROW_H;
            Atlas.draw(g, "row", listX, y, listW, ROW_H - 1);
            Px.text(g, Component.literal(Wire.str(entry, "name", "?")), listX + 6, y + 3, NgTheme.INK, listW - 100);
            // The second line shows the entry's version and daysLeft, each 0 when missing.
            Px.text(g, Component.translatable("quadafen.nest.trash_line",
                    Wire.num(entry, "version", 0), Wire.lnum(entry, "daysLeft", 0L)),
                    listX + 6, y + 13, NgTheme.MUTED, listW - 100);
        }
    }
}
