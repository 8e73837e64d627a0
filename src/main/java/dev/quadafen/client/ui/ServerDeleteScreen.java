package dev.quadafen.client.ui;

import dev.quadafen.client.NgClient;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Delete-server guard: type the exact server name, then Delete.
 *
 * <p>Sends {@code nest_delete} with the typed name as confirmation, then leaves for the
 * {@code after} screen (or the parent when none is given).
 */
public final class ServerDeleteScreen extends NgScreen {
    private final String id, serverName;
    private final Screen after;
    private EditBox box;

    public ServerDeleteScreen(Screen parent, Screen after, String id, String serverName) {
        super(Component.translatable("quadafen.nest.delete"), parent, 320, 190);
        this.id = id;
        this.serverName = serverName;
        this.after = after;
    }

    private boolean matches() {
        // The match is exact and case-sensitive. Before the first build there is no box, which
        // counts as no match.
        return box != null && box.getValue().equals(serverName);
    }

    @Override
    protected boolean rebuildOnChange() {
        return false;
    }

    @Override
    protected void build() {
        // The box is created once and kept across rebuilds, so typed text survives. Each build
        // only moves it and adds it again.
        if (box == null) {
            box = new EditBox(Px.font(), 0, 0, 100, 12, Component.translatable("quadafen.nest.delete_type"));
            box.setMaxLength(48);
            box.setBordered(false);
            box.setTextColor(NgTheme.FIELD_TEXT);
            // Rebuild so the delete button's enabled state follows the typed text.
            box.setResponder(s -> rebuild());
        }
        // The box sits 4px inside the field sprite that renderContent draws at px + 14, py + 104.
        box.setX(px + 18);
        box.setY(py + 109);
        box.setWidth(pw - 36);
        addRenderableWidget(box);
        setInitialFocus(box);

        int by = py + ph - 26;
        // The button is disabled, not hidden, until the name matches.
        addRenderableWidget(PxButton.of(px + pw / 2 - 124, by, 120, 20,
                        Component.translatable("quadafen.nest.delete_ok"), false,
                        b -> {
                            // The check runs again at press time, because the enabled state comes
                            // from the last rebuild.
                            if (!matches())
                                return;
                            NgClient.get().send("nest_delete", m -> {
                                m.addProperty("nest", id);
                                // Once matched, the stored name equals the typed text. Either one
                                // is the confirmation.
                                m.addProperty("confirm", serverName);
                            });
                            // Go to the after screen when given, otherwise back to the parent.
                            minecraft.setScreen(after != null ? after : parent);
                        })
                        .icon("icon_trash").color(NgTheme.RED_TEXT).enabled(matches()));
        addRenderableWidget(PxButton.of(px + pw / 2 + 4, by, 80, 20,
                Component.translatable("quadafen.button.cancel"), true, b -> onClose()));
    }

    @Override
    protected void renderContent(GuiGraphics g, int mouseX, int mouseY, float partial) {
        int cx = px + pw / 2;
        Px.wrapped(g, Component.translatable("quadafen.nest.delete_confirm", serverName),
                cx, py + 20, pw - 30, 2, NgTheme.ACCENT_TEXT);
        Px.wrapped(g, Component.translatable("quadafen.nest.delete_detail"),
                cx, py + 46, pw - 30, 4, NgTheme.MUTED);

        Px.text(g, Component.translatable("quadafen.nest.delete_type", serverName),
                px + 14, py + 94, NgTheme.INK, pw - 28);
        Atlas.draw(g, box.isFocused() ? "field_focus" : "field", px + 14, py + 104, pw - 28, 18);
    }
}
