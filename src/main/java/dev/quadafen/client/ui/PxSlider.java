/*
 * A labelled integer slider: label at left, a sprite track in the width left after labelW and
 * valueW, and the formatted value right-aligned. A press on the track starts a drag, and each
 * press or drag position goes through setFromMouse, which clamps and step-snaps it and calls
 * onChange only when the value moves; release then calls onDone once. Arrow keys shift by one step
 * and call both callbacks. Rendering and mouse mapping share trackX and trackW, so the knob sits
 * where a click would put it.
 */
package dev.quadafen.client.ui;

import java.util.function.IntConsumer;
import java.util.function.IntFunction;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

/**
 * Labelled value slider drawn with the bar and knob sprites.
 * {@code onChange} streams live values while dragging; {@code onDone} fires once on
 * release or keyboard nudge. The track is whatever is left of {@code width} after
 * {@code labelW} and {@code valueW}.
 */
public class PxSlider extends AbstractWidget {
    private final int min, max, step;
    private int value;
    private final IntFunction<String> format;
    private final IntConsumer onChange;
    private IntConsumer onDone;
    private final int labelW;
    private int valueW = 44;
    private boolean dragging;

    public PxSlider(int x, int y, int w, int labelW, Component label,
                    int min, int max, int step, int value,
                    IntFunction<String> format, IntConsumer onChange) {
        super(x, y, w, 14, label);
        this.min = min;
        this.max = max;
        // Step is forced to at least 1 so the snap division and the arrow-key nudge never use
        // zero.
        this.step = Math.max(1, step);
        // The starting value is clamped into range but not snapped to the step grid.
        this.value = Math.max(min, Math.min(max, value));
        this.format = format;
        this.onChange = onChange;
        this.labelW = labelW;
    }

    public PxSlider valueWidth(int w) {
        this.valueW = w;
        return this;
    }

    public PxSlider onDone(IntConsumer done) {
        this.onDone = done;
        return this;
    }

    public int value() {
        return value;
    }

    private int trackX() {
        return getX() + labelW;
    }

    private int trackW() {
        return width - labelW - valueW;
    }

    private void setFromMouse(double mx) {
        // The 3 px inset and the 6 px taken off the width match the tw - 6 span the knob moves
        // over in renderWidget; Math.max(1, ...) keeps the divisor positive on a track narrower
        // than 7 px.
        double t = (mx - trackX() - 3) / Math.max(1, trackW() - 6);
        int v = (int) Math.round(min + Math.max(0, Math.min(1, t)) * (max - min));
        // Snapping is relative to min, e.g. min 0, max 100, step 5 on a 100 px usable span: a
        // point 37 px past the inset gives t 0.37 and v 37, and 37 / 5 = 7.4 rounds to 7, so 35.
        v = min + Math.round((float) (v - min) / step) * step; // snap to step grid
        // Clamp again because snapping can overshoot when the range is not a multiple of step: min
        // 0, max 10, step 4 turns 10 into 12, which is clamped back to 10.
        v = Math.max(min, Math.min(max, v));
        if (v != value) {
            value = v;
            if (onChange != null) onChange.accept(v);
        }
    }

    @Override
    public void onClick(double mx, double my) {
        // A 2 px margin either side of the track still counts; presses outside it never set
        // dragging, so their release fires no onDone.
        if (mx >= trackX() - 2 && mx <= trackX() + trackW() + 2) {
            dragging = true;
            setFromMouse(mx);
        }
    }

    @Override
    protected void onDrag(double mx, double my, double dx, double dy) {
        if (dragging) setFromMouse(mx);
    }

    @Override
    public void onRelease(double mx, double my) {
        if (dragging && onDone != null) onDone.accept(value);
        dragging = false;
    }

    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        int d = key == GLFW.GLFW_KEY_LEFT ? -step : key == GLFW.GLFW_KEY_RIGHT ? step : 0;
        if (d != 0 && active) {
            value = Math.max(min, Math.min(max, value + d));
            if (onChange != null) onChange.accept(value);
            if (onDone != null) onDone.accept(value);
            return true;
        }
        return false;
    }

    @Override
    protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partial) {
        int color = !active ? NgTheme.DISABLED
                : isHoveredOrFocused() ? NgTheme.ACCENT_TEXT : NgTheme.INK;
        if (labelW > 0) {
            Px.text(g, getMessage(), getX(), getY() + 3, color, labelW - 4);
        }
        int tx = trackX(), tw = trackW();
        Atlas.draw(g, "bar", tx, getY() + 4, tw, 6);
        float t = (float) (value - min) / Math.max(1, max - min);
        int fill = Math.round((tw - 2) * t);
        if (fill > 0 && active) {
            Atlas.draw(g, "bar_fill", tx + 1, getY() + 4, Math.max(2, fill), 6);
        }
        int kx = tx + Math.round((tw - 6) * t);
        Atlas.draw(g, !active ? "slider_knob_disabled"
                : (dragging || isHovered()) ? "slider_knob_hover" : "slider_knob", kx, getY() + 1);
        String v = format.apply(value);
        g.drawString(Px.font(), v, getX() + width - Px.font().width(v), getY() + 3,
                active ? NgTheme.ACCENT_TEXT : NgTheme.DISABLED, false);
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput out) {
        out.add(NarratedElementType.TITLE,
                Component.empty().append(getMessage()).append(": " + format.apply(value)));
    }
}
