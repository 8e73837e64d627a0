/*
 * A full-row on/off toggle: the label is drawn clipped at the left, the state sprite at the right
 * end, and any press flips the stored value.
 */
package dev.quadafen.client.ui;

import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

/**
 * ON/OFF labelled toggle: label left, sprite pill right. Click anywhere on the row.
 * Flips locally and calls back immediately.
 */
public class PxToggle extends AbstractButton {
    private boolean value;
    private final Consumer<Boolean> onChange;

    public PxToggle(int x, int y, int w, Component label, boolean value, Consumer<Boolean> onChange) {
        super(x, y, w, 14, label);
        this.value = value;
        this.onChange = onChange;
    }

    public boolean value() {
        return value;
    }

    @Override
    public void onPress() {
        // The value flips first, so onChange receives the new state; nothing waits on or undoes
        // the callback.
        value = !value;
        if (onChange != null) {
            onChange.accept(value);
        }
    }

    @Override
    protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partial) {
        int color = !active ? NgTheme.DISABLED
                : isHoveredOrFocused() ? NgTheme.ACCENT_TEXT : NgTheme.INK;
        // Clipping the label to width - 26 keeps it clear of the sprite drawn 20 px in from the
        // right edge.
        Px.text(g, getMessage(), getX(), getY() + 3, color, width - 26);
        Atlas.draw(g, value ? "toggle_on" : "toggle_off", getX() + width - 20, getY() + 2);
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput out) {
        // Narration reads the label together with the on/off status of the current value.
        out.add(NarratedElementType.TITLE,
                CommonComponents.optionNameValue(getMessage(), CommonComponents.optionStatus(value)));
    }
}
