/*
 * Lets the user type a beta code, redeem it through NgClient and wait for the answer, which
 * arrives asynchronously. send records when the code went out, calls redeemBeta and rebuilds so
 * the Enter button greys out. waiting() counts the request as pending until a result shows up or 8
 * seconds pass. tick closes the screen with a toast once the client reports online. renderContent
 * shows a waiting line, the rejection reason, or the client state.
 */
package dev.quadafen.client.ui;

import com.google.gson.JsonObject;
import com.mojang.blaze3d.platform.InputConstants;

import dev.quadafen.client.NgClient;
import dev.quadafen.client.Notifications;
import dev.quadafen.common.Wire;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Enter a one‑time beta code. The outcome arrives asynchronously;
 *  the screen closes once the client is online. */
public final class BetaGateScreen extends NgScreen {

    /**
     * Created only once, in the first build, and re-positioned on later rebuilds, so typed text
     * survives them; send and submit read it, so build must have run first.
     */
    private EditBox box;
    /**
     * Milliseconds of the last send; 0 means nothing has been sent, which makes waiting() false.
     */
    private long sentAt;

    public BetaGateScreen(Screen parent) {
        super(Component.translatable("quadafen.beta.title"), parent, 300, 170);
    }

    @Override
    protected void build() {
        NgClient ng = NgClient.get();
        // Y of the bottom button row, 26 px above the panel's lower edge.
        int by = py + ph - 26;
        if (box == null) {
            box = new EditBox(Px.font(), 0, 0, 100, 12, Component.translatable("quadafen.beta.code"));
            box.setMaxLength(24);
            box.setBordered(false);
            box.setTextColor(0xFFD4E5F7);
            box.setHint(Component.translatable("quadafen.beta.hint"));
        }
        box.setX(px + 18);
        box.setY(py + 83);
        // Leaves 18 px margins on both sides plus a 100 px column for the Enter button.
        box.setWidth(pw - 36 - 100);
        addRenderableWidget(box);
        setInitialFocus(box);

        // Enter works only while the client is gated and no request is pending; send calls
        // rebuild(), so this is re-evaluated straight away.
        addRenderableWidget(PxButton.of(px + pw - 108, py + 78, 92, 20,
                Component.translatable("quadafen.beta.enter"), true, b -> send())
                .icon("icon_key").enabled(ng.gated() && !waiting()));
        addRenderableWidget(PxButton.of(px + pw / 2 - 40, by, 80, 20,
                Component.translatable("quadafen.button.close"), false, b -> onClose()));
    }

    /**
     * Pending means sent, no result yet, and under 8 s elapsed: sent at t with no reply, t+5000 is
     * still waiting, t+8000 is not, so a lost reply frees the button again.
     */
    private boolean waiting() {
        return sentAt > 0 && NgClient.get().betaResult() == null
                && System.currentTimeMillis() - sentAt < 8000;
    }

    private void send() {
        String code = box.getValue().trim();
        // Blank codes and re-sends during a pending request are ignored.
        if (code.isEmpty() || waiting()) return;
        sentAt = System.currentTimeMillis();
        NgClient.get().redeemBeta(code);
        rebuild();
    }

    /** Fills in the given code and sends it. */
    public void submit(String code) {
        box.setValue(code);
        send();
    }

    @Override
    public void tick() {
        super.tick();
        // Closes on any transition to online, not only one caused by this screen's code.
        if (NgClient.get().online()) {
            Notifications.toast(Component.translatable("quadafen.beta.done"), null,
                    "icon_check");
            onClose();
        }
    }

    @Override
    protected void renderContent(GuiGraphics g, int mouseX, int mouseY, float partial) {
        NgClient ng = NgClient.get();
        Px.wrapped(g, Component.translatable("quadafen.beta.intro"), px + pw / 2, py + 22,
                pw - 30, 4, 0xFF56697F);
        Px.text(g, Component.translatable("quadafen.beta.code"), px + 14, py + 68, 0xFF13233A, pw - 28);
        Atlas.draw(g, box != null && box.isFocused() ? "field_focus" : "field", px + 14, py + 78,
                pw - 28 - 100, 18);

        JsonObject r = ng.betaResult();
        if (waiting()) {
            Px.text(g, Component.translatable("quadafen.beta.waiting"), px + 14, py + 106,
                    0xFF1C5CCB, pw - 28);
        } else if (r != null && !Wire.bool(r, "ok", true)) {
            Px.wrapped(g,
                    Component.translatable("quadafen.beta.error." + Wire.str(r, "reason", "invalid")),
                    px + pw / 2, py + 108, pw - 30, 2, 0xFFA8322E);
        } else if (!ng.gated()) {
            // With the gate inactive, the client's own state text explains why the code cannot be
            // entered.
            Px.wrapped(g, ng.stateText(), px + pw / 2, py + 108, pw - 30, 2, 0xFFA8322E);
        }
    }

    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        // Return or keypad Enter sends only while the code box has focus; other keys get default
        // handling.
        if ((key == InputConstants.KEY_RETURN || key == InputConstants.KEY_NUMPADENTER)
                && box != null && box.isFocused()) {
            send();
            return true;
        }
        return super.keyPressed(key, scan, mods);
    }

    @Override
    protected boolean rebuildOnChange() {
        return true;
    }
}
