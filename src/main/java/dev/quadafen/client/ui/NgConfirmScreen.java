/*
 * Asks one yes-or-no question under a shorter detail text and reports the answer to the callback:
 * Yes gives true, No gives false, and closing by Esc or onClose also gives false. None of these
 * paths changes the screen here, so leaving this screen is up to the callback.
 */
package dev.quadafen.client.ui;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;

/** A two-button prompt. {@code true} is the "yes" answer. */
public final class NgConfirmScreen extends NgScreen {
    private final Consumer<Boolean> callback;
    private final Component question;
    private final Component detail;

    public NgConfirmScreen(Consumer<Boolean> callback, Component question, Component detail) {
        // The parent is null, so the callback alone decides where to go next.
        super(Component.translatable("quadafen.confirm.title"), null, 280, 118);
        this.callback = callback;
        this.question = question;
        this.detail = detail;
    }

    @Override
    protected void build() {
        int by = py + ph - 28;
        addRenderableWidget(PxButton.of(px + pw / 2 - 84, by, 80, 20,
                CommonComponents.GUI_YES, true, b -> callback.accept(true)));
        addRenderableWidget(PxButton.of(px + pw / 2 + 4, by, 80, 20,
                CommonComponents.GUI_NO, false, b -> callback.accept(false)));
    }

    @Override
    protected void renderContent(GuiGraphics g, int mouseX, int mouseY, float partial) {
        int cx = px + pw / 2;
        // The question is split only to count its lines; it is capped at 2, as in the wrapped draw
        // below, so the detail sits 10 px lower per line plus 6. One line puts the detail at py +
        // 36, two or more at py + 46.
        List<FormattedCharSequence> lines = Px.font().split(
                FormattedText.of(question.getString()), pw - 30);
        int y = py + 20;
        Px.wrapped(g, question, cx, y, pw - 30, 2, NgTheme.INK);
        y += Math.min(2, lines.size()) * 10 + 6;
        Px.wrapped(g, detail, cx, y, pw - 30, 4, NgTheme.MUTED);
    }

    @Override
    public void onClose() {
        // Esc and any other close both count as a "no" answer; the callback is passed false.
        callback.accept(false);
    }

    @Override
    public boolean shouldCloseOnEsc() {
        return true;
    }

    @Override
    protected boolean rebuildOnChange() {
        return false;
    }
}
