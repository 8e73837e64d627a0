/*
 * Sets, tests or removes a webhook URL for either a nest or a group; nestId is used when non-null,
 * otherwise groupId. Every lookup goes through view(), which reads the current object from
 * NgClient, so hook() and locked() reflect updates on each build and render. The edit box is
 * created once, kept across rebuilds and repositioned on each build. Saving trims the text, sends
 * it through setWebhook and clears the box. Save, test and remove are enabled only while online
 * and not locked, and test and remove also need an existing webhook.
 */
package dev.quadafen.client.ui;

import com.google.gson.JsonObject;

import dev.quadafen.client.NgClient;
import dev.quadafen.common.Wire;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

/** Nest or group webhook URL. Only a masked form of the saved URL is shown, enough
 *  to recognize which one is set. */
public final class WebhookScreen extends NgScreen {
    /**
     * Both ids are always passed on to testWebhook and setWebhook as given.
     */
    private final String nestId, groupId, shownName;
    private EditBox box;

    public WebhookScreen(Screen parent, String nestId, String groupId, String shownName) {
        super(Component.translatable("quadafen.webhook.title"), parent, 330, 190);
        this.nestId = nestId; this.groupId = groupId; this.shownName = shownName;
    }

    /** Re-read from the client each time so changes show up without reopening. */
    private JsonObject view() {
        NgClient ng = NgClient.get();
        return nestId != null ? ng.nestById(nestId) : ng.groupById(groupId);
    }

    /**
     * Returns null when view() finds nothing. Otherwise it returns what Wire.obj yields for
     * "webhook", and render treats null as no webhook set.
     */
    private JsonObject hook() { JsonObject v = view(); return v == null ? null : Wire.obj(v, "webhook"); }
    /**
     * Counts as unlocked when the object is missing or has no "locked" flag.
     */
    private boolean locked() { JsonObject v = view(); return v != null && Wire.bool(v, "locked", false); }

    @Override protected void build() {
        NgClient ng = NgClient.get();
        int by = py + ph - 26;
        boolean can = ng.online() && !locked();
        // The box is created only on the first build, so typed text and focus survive rebuilds. It
        // has no border because renderContent() draws the field sprite behind it.
        if (box == null) {
            box = new EditBox(Px.font(), 0, 0, 100, 12, Component.translatable("quadafen.webhook.url"));
            box.setMaxLength(220);
            box.setBordered(false);
            box.setTextColor(NgTheme.FIELD_TEXT);
            box.setHint(Component.translatable("quadafen.webhook.hint"));
        }
        // A 4px inset inside the field sprite on the left, with 80px kept free on the right for
        // the Save button at pw - 82.
        box.setX(px + 18); box.setY(py + 100); box.setWidth(pw - 36 - 80);
        addRenderableWidget(box);
        setInitialFocus(box);

        addRenderableWidget(PxButton.of(px + pw - 82, py + 95, 70, 20, Component.translatable("quadafen.webhook.save"),
                true, b -> save()).icon("icon_check").enabled(can));
        int x = px + 8;
        addRenderableWidget(PxButton.of(x, by, 110, 20, Component.translatable("quadafen.webhook.test"), false,
                b -> ng.testWebhook(nestId, groupId)).icon("icon_broadcast").enabled(can && hook() != null));
        x += 114;
        addRenderableWidget(PxButton.of(x, by, 90, 20, Component.translatable("quadafen.webhook.remove"), false,
                b -> { box.setValue(""); ng.setWebhook(nestId, groupId, ""); })
                .icon("icon_trash").color(NgTheme.RED_TEXT).enabled(can && hook() != null));
        addRenderableWidget(PxButton.of(px + pw - 58, by, 50, 20, Component.translatable("quadafen.button.close"), false,
                b -> onClose()));
    }

    private void save() {
        String url = box.getValue().trim();
        if (url.isEmpty()) return;          // nothing typed: REMOVE is the way to clear
        NgClient.get().setWebhook(nestId, groupId, url);
        box.setValue("");
    }

    /** Fills the box with the given URL and saves in one move. */
    public void submit(String url) { box.setValue(url); save(); }

    @Override protected void renderContent(GuiGraphics g, int mouseX, int mouseY, float partial) {
        Px.text(g, Component.literal(shownName), px + 12, py + 16, NgTheme.ACCENT_TEXT, pw - 24);
        Px.wrapped(g, Component.translatable("quadafen.webhook.intro"), px + pw / 2, py + 30, pw - 30, 4, NgTheme.MUTED);

        JsonObject h = hook();
        if (h != null) {
            Atlas.draw(g, "icon_check", px + 12, py + 66);
            // Shows only the "masked" field, falling back to an empty string.
            Px.text(g, Component.translatable("quadafen.webhook.current", Wire.str(h, "masked", "")),
                    px + 32, py + 70, NgTheme.GREEN_TEXT, pw - 44);
        } else {
            Px.text(g, Component.translatable("quadafen.webhook.none_set"), px + 14, py + 70, NgTheme.MUTED, pw - 28);
        }
        Px.text(g, Component.translatable("quadafen.webhook.url"), px + 14, py + 88, NgTheme.INK, pw - 28);
        // The field sprite sits 4px left of and 5px above the box, at py + 95 against py + 100, to
        // frame it. The sprite swaps while the box is focused.
        Atlas.draw(g, box != null && box.isFocused() ? "field_focus" : "field", px + 14, py + 95, pw - 28 - 80, 18);

        // A locked object replaces the privacy note with a two-line notice.
        if (locked()) Px.wrapped(g, Component.translatable("quadafen.webhook.locked"), px + pw / 2, py + 124, pw - 30, 2, NgTheme.RED_TEXT);
        else Px.wrapped(g, Component.translatable("quadafen.webhook.privacy"), px + pw / 2, py + 124, pw - 30, 3, NgTheme.MUTED);
    }

    @Override public boolean keyPressed(int key, int scan, int mods) {
        // Enter or keypad Enter saves when the URL box has focus.
        if ((key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) && box != null && box.isFocused()) { save(); return true; }
        return super.keyPressed(key, scan, mods);
    }

    @Override protected boolean rebuildOnChange() {
        // A focused field must survive the rebuild.
        return box == null || !box.isFocused();
    }
}
