// Stand-in of Minecraft's AbstractWidget: bounds, label, hover, focus, tooltip and click rules.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

public abstract class AbstractWidget implements Renderable, GuiEventListener, NarratableEntry {
    protected int width;
    protected int height;
    private int x;
    private int y;
    private Component message;
    protected boolean isHovered;
    public boolean active = true;
    public boolean visible = true;
    private boolean focused;
    private Tooltip tooltip;

    public AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    @Override
    public final void render(GuiGraphics g, int mouseX, int mouseY, float partial) {
        if (!visible) return;
        isHovered = mouseX >= x && mouseY >= y
                && mouseX < x + width && mouseY < y + height;
        renderWidget(g, mouseX, mouseY, partial);
        if (tooltip != null && isHovered) g.setTooltipForNextPass(tooltip.getMessage(), mouseX, mouseY);
    }

    protected abstract void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partial);

    protected abstract void updateWidgetNarration(NarrationElementOutput out);

    @Override
    public void updateNarration(NarrationElementOutput out) {
        updateWidgetNarration(out);
    }

    protected void defaultButtonNarrationText(NarrationElementOutput out) {
        out.add(NarratedElementType.TITLE, message);
    }

    public void onClick(double mx, double my) {}

    public void onRelease(double mx, double my) {}

    protected void onDrag(double mx, double my, double dx, double dy) {}

    protected boolean isValidClickButton(int button) {
        return button == 0;
    }

    protected boolean clicked(double mx, double my) {
        return active && visible && isMouseOver(mx, my);
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        if (!isValidClickButton(button) || !clicked(mx, my)) return false;
        // No click sound is played here, unlike Minecraft, which plays one before onClick.
        onClick(mx, my);
        return true;
    }

    @Override
    public boolean mouseReleased(double mx, double my, int button) {
        if (!isValidClickButton(button)) return false;
        onRelease(mx, my);
        return true;
    }

    @Override
    public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        if (!isValidClickButton(button)) return false;
        onDrag(mx, my, dx, dy);
        return true;
    }

    @Override
    public boolean isMouseOver(double mx, double my) {
        // Inactive widgets still count as under the pointer here, while Minecraft also requires
        // active.
        return visible && mx >= x && my >= y && mx < x + width && my < y + height;
    }

    @Override
    public void setFocused(boolean focused) {
        this.focused = focused;
    }

    @Override
    public boolean isFocused() {
        return focused;
    }

    public boolean isHovered() {
        return isHovered;
    }

    public boolean isHoveredOrFocused() {
        return isHovered || focused;
    }

    public boolean isActive() {
        return visible && active;
    }

    public void setTooltip(Tooltip tooltip) {
        this.tooltip = tooltip;
    }

    public Tooltip getTooltip() {
        return tooltip;
    }

    public Component getMessage() {
        return message;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public void setX(int x) {
        this.x = x;
    }

    public void setY(int y) {
        this.y = y;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void setWidth(int width) {
        this.width = width;
    }
}
