package dev.quadafen.client.ui;

import dev.quadafen.client.NgClient;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

/** The "new group" dialog: a name, then Create, which creates the group and selects it. */
public final class GroupCreateScreen extends NgScreen {
    private EditBox nameBox;

    public GroupCreateScreen(Screen parent) {
        super(Component.translatable("quadafen.group.create_title"), parent, 290, 130);
    }

    @Override
    protected void build() {
        int by = py + ph - 26;
        // The box is created once and kept across rebuilds, so typed text and focus survive. Each
        // build only re-places it.
        if (nameBox == null) {
            nameBox = new EditBox(Px.font(), 0, 0, 100, 12, Component.translatable("quadafen.group.name"));
            // This is the same 24-character limit as the rename box in GroupSettingsScreen.
            nameBox.setMaxLength(24);
            nameBox.setBordered(false);
            nameBox.setTextColor(NgTheme.FIELD_TEXT);
            nameBox.setHint(Component.translatable("quadafen.group.name_hint"));
        }
        nameBox.setX(px + 64);
        nameBox.setY(py + 37);
        nameBox.setWidth(pw - 64 - 20);
        addRenderableWidget(nameBox);
        setInitialFocus(nameBox);

        addRenderableWidget(PxButton.of(px + pw / 2 - 124, by, 120, 20,
                Component.translatable("quadafen.group.create_go"), true, b -> go())
                .icon("icon_plus")
                .enabled(NgClient.get().online() && NgClient.get().groupsSupported()));
        addRenderableWidget(PxButton.of(px + pw / 2 + 4, by, 80, 20,
                Component.translatable("quadafen.button.cancel"), false, b -> onClose()));
    }

    private void go() {
        String name = nameBox.getValue().trim();
        // A blank or whitespace-only name sends nothing, and the dialog stays open.
        if (name.isEmpty()) return;
        NgClient ng = NgClient.get();
        // Select the new group before the request goes out, so it is shown once it exists.
        FriendsScreen.selectNewGroup(ng);
        ng.send("group_create", m -> m.addProperty("name", name));
        onClose();
    }

    /** Fills in the name and creates the group, the same as pressing the button. */
    public void submit(String name) {
        nameBox.setValue(name);
        go();
    }

    @Override
    protected void renderContent(GuiGraphics g, int mouseX, int mouseY, float partial) {
        Px.text(g, Component.translatable("quadafen.group.create_hint"), px + 10, py + 18, NgTheme.MUTED, pw - 20);

        Px.text(g, Component.translatable("quadafen.group.name"), px + 12, py + 41, NgTheme.INK, 50);
        Atlas.draw(g, nameBox != null && nameBox.isFocused() ? "field_focus" : "field",
                px + 60, py + 33, pw - 80, 18);

        Px.wrapped(g, Component.translatable("quadafen.group.create_note"),
                px + pw / 2, py + 62, pw - 30, 3, NgTheme.MUTED);
    }

    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        // Enter and keypad Enter create only while the name box has focus and the Create button
        // is enabled.
        if ((key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) && nameBox != null && nameBox.isFocused()
                && NgClient.get().online() && NgClient.get().groupsSupported()) {
            go();
            return true;
        }
        return super.keyPressed(key, scan, mods);
    }

    @Override
    protected boolean rebuildOnChange() {
        // Rebuilds are held off while the name box has focus, so typing is not interrupted.
        return nameBox == null || !nameBox.isFocused();
    }
}
