package dev.quadafen.client.ui;

import java.util.function.Consumer;
import java.util.function.IntSupplier;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

/**
 * QuadaFen button: strip art as background (default / hover / disabled / on),
 * label in the font, optional 16px icon on the left, selected state ("on")
 * for chips, and an optional count badge. Extend and override
 * {@link #onPress()}, or use
 * {@link #of(int, int, int, int, Component, boolean, Consumer)}.
 */
public class PxButton extends AbstractButton {
    private final Consumer<PxButton> onPress;
    /**
     * Region name prefix; the _on, _disabled and _hover suffixes pick state variants.
     */
    private String style;      // button / button_primary
    private String icon;       // optional icon region
    private boolean selected;
    private int textColor = NgTheme.INK;
    private IntSupplier badge;
    private boolean iconOnly;

    public PxButton(int x, int y, int w, int h, Component label,
                    String style, Consumer<PxButton> onPress) {
        super(x, y, w, h, label);
        this.style = style;
        this.onPress = onPress;
    }

    /** A regular or primary button. */
    public static PxButton of(int x, int y, int w, int h, Component label,
                              boolean primary, Consumer<PxButton> onPress) {
        return new PxButton(x, y, w, h, label, primary ? "button_primary" : "button", onPress);
    }

    /** A 20×20 icon-only button; the label doubles as its tooltip. */
    public static PxButton icon(int x, int y, String icon, Component tooltip, Consumer<PxButton> onPress) {
        PxButton b = new PxButton(x, y, 20, 20, tooltip, "button", onPress);
        b.icon = icon;
        b.iconOnly = true;
        // The label also becomes the tooltip, since icon-only buttons show no text.
        b.setTooltip(Tooltip.create(tooltip));
        return b;
    }

    public PxButton icon(String icon) {
        this.icon = icon;
        return this;
    }

    public PxButton style(String style) {
        this.style = style;
        return this;
    }

    public PxButton selected(boolean on) {
        this.selected = on;
        return this;
    }

    public PxButton color(int argb) {
        this.textColor = argb;
        return this;
    }

    /** Count badge: shows a red capsule on the corner while > 0. */
    public PxButton badge(IntSupplier count) {
        this.badge = count;
        return this;
    }

    public PxButton tip(Component tooltip) {
        setTooltip(Tooltip.create(tooltip));
        return this;
    }

    public PxButton enabled(boolean on) {
        this.active = on;
        return this;
    }

    /** Override to handle the click (otherwise the provided Consumer). */
    @Override
    public void onPress() {
        // A null Consumer is allowed for subclasses that override this method.
        if (onPress != null) onPress.accept(this);
    }

    /** Button background region (selected/disabled/hover states included). */
    protected String regionName() {
        // Precedence is selected, then disabled, then hover. Each variant is used only when the
        // atlas has it. Disabled "button" styles without their own art fall back to
        // button_disabled.
        if (selected && Atlas.has(style + "_on")) return style + "_on";
        if (!active && Atlas.has(style + "_disabled")) return style + "_disabled";
        if (!active && style.startsWith("button")) return "button_disabled";
        // Hover art is shown only while the button is active.
        if (isHoveredOrFocused() && active && Atlas.has(style + "_hover")) return style + "_hover";
        return style;
    }

    @Override
    protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partial) {
        Atlas.draw(g, regionName(), getX(), getY(), width, height);

        // Active primary buttons use light text; others use their text color.
        int color = active ? textColor : NgTheme.DISABLED;
        // A prefix match, so styles built on button_primary also get light text.
        boolean primary = style.startsWith("button_primary");
        if (primary && active) color = NgTheme.ON_ACCENT;
        // Button art lifts its content by one pixel.
        int lift = style.startsWith("button") ? 1 : 0;
        if (iconOnly && icon != null) {
            Atlas.draw(g, icon, getX() + (width - 16) / 2, getY() + (height - 16) / 2 - lift);
        } else {
            String text = getMessage().getString();
            // 16px icon plus a 2px gap.
            int iconW = icon == null ? 0 : 18;
            // 4px padding on each side.
            int maxText = width - 8 - iconW;
            // A single character is never trimmed.
            boolean monoEmoji = text.codePointCount(0, text.length()) <= 1;
            // A single code point, such as an emoji label, is never replaced by an ellipsis.
            String shown = monoEmoji ? text : Px.fit(text, maxText);
            int tw = Px.font().width(shown) + iconW;
            // The icon and text are centered as one group. For example, a 60-wide button with an
            // icon and 24px of text gives tw 42 and x 9.
            int x = getX() + (width - tw) / 2;
            // Centers the 8px-tall font line vertically.
            int y = getY() + (height - 8) / 2 - lift;
            if (icon != null) {
                Atlas.draw(g, icon, x, getY() + (height - 16) / 2 - lift);
            }
            g.drawString(Px.font(), shown, x + iconW, y, color, false);
        }

        // Count badge on the corner.
        if (badge != null) {
            int n = badge.getAsInt();
            if (n > 0) {
                // Counts above 9 are shown as "9+".
                String s = n > 9 ? "9+" : String.valueOf(n);
                // At least 9px wide with 2px padding per side, overhanging the top-right corner by
                // 3px.
                int bw = Math.max(9, Px.font().width(s) + 4);
                int bx = getX() + width - bw + 3, by = getY() - 3;
                // A 1px PANEL outline around the red fill.
                g.fill(bx, by, bx + bw, by + 10, NgTheme.PANEL);
                g.fill(bx + 1, by + 1, bx + bw - 1, by + 9, NgTheme.RED_TEXT);
                g.drawString(Px.font(), s, bx + (bw - Px.font().width(s)) / 2, by + 1, NgTheme.PANEL, false);
            }
        }
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput out) {
        defaultButtonNarrationText(out);
    }
}
