/*
 * Builds a strip of sixteen 16-pixel icon buttons, each drawing one server icon by index. The
 * picker holds no selection of its own: each cell asks the supplied IntSupplier for the chosen
 * index when it draws and reports clicks through the IntConsumer, so the owner keeps and updates
 * the value. Callers add the cells with widgets() and draw the hint text with render().
 */
package dev.quadafen.client.ui;

import dev.quadafen.client.ServerIcons;

import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

/**
 * The server-icon row: 16 icons in a strip, one selectable cell each, named only by a tooltip. The caller supplies
 * the row it sits on and adds the cells as widgets.
 */
public final class IconPicker {

    private final IntConsumer onPick;
    private final IntSupplier current;

    /**
     * Sixteen cells at an 18-pixel pitch, minus the 2-pixel gap after the last one: 16*18-2 = 286.
     */
    public final static int WIDTH = 16 * 18 - 2;

    public final static int HEIGHT = 16;

    public IconPicker(IntSupplier current, IntConsumer onPick) {
        this.current = current;
        this.onPick = onPick;
    }

    public void widgets(int x, int y, Consumer<AbstractWidget> add) {
        // Cell i starts at x + i*18, so cell 15 starts at x+270 and ends at x+286, which is
        // x+WIDTH.
        for (int i = 0; i < 16; i++) add.accept(new Cell(x + i * 18, y, i));
    }

    public void render(GuiGraphics g, int x, int y, int width) {
        Px.text(g, Component.translatable("quadafen.icon.hint"), x, y, NgTheme.MUTED, width);
    }

    /** One icon: its glyph, outlined when chosen or hovered. */
    private final class Cell extends AbstractButton {

        private final int idx;

        Cell(int x, int y, int idx) {
            super(x, y, 16, 16, Component.translatable("quadafen.icon.name." + idx));
            this.idx = idx;
            setTooltip(Tooltip.create(getMessage()));
        }

        @Override
        public void onPress() {
            // Only the index is reported; the outline moves once the owner's supplier returns it.
            onPick.accept(idx);
        }

        @Override
        protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partial) {
            ServerIcons.drawIndex(g, idx, getX(), getY(), 16);
            // The index is read on every frame, so a change made elsewhere shows without
            // rebuilding the cells.
            boolean on = current.getAsInt() == idx;
            if (on || isHoveredOrFocused()) {
                int c = on ? NgTheme.ACCENT : NgTheme.EDGE;
                // These four fills draw a 1-pixel outline just outside the cell, in the accent
                // colour when chosen, even if hovered, and the edge colour otherwise.
                g.fill(getX() - 1, getY() - 1, getX() + width + 1, getY(), c);
                g.fill(getX() - 1, getY() + height, getX() + width + 1, getY() + height + 1, c);
                g.fill(getX() - 1, getY(), getX(), getY() + height, c);
                g.fill(getX() + width, getY(), getX() + width + 1, getY() + height, c);
            }
        }

        @Override
        protected void updateWidgetNarration(NarrationElementOutput narration) {
            defaultButtonNarrationText(narration);
        }
    }
}
