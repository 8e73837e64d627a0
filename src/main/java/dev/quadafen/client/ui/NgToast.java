package dev.quadafen.client.ui;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.toasts.Toast;
import net.minecraft.client.gui.components.toasts.ToastComponent;
import net.minecraft.network.chat.Component;

/**
 * The QuadaFen toast: toast strip art with an icon, a title line and an
 * optional body line.
 */
public final class NgToast implements Toast {
    private final Component title;
    private final Component body;
    private final String icon; // region name

    public NgToast(Component title, Component body, String icon) {
        this.title = title;
        this.body = body;
        this.icon = icon;
    }

    public int width() {
        int text = Math.max(Px.font().width(title.getString()),
                body == null ? 0 : Px.font().width(body.getString()));
        // Text starts at 31 and gets a 10px right margin; the total is clamped to 160–280. Text
        // 150px wide gives 191.
        return Math.max(160, Math.min(280, 31 + text + 10));
    }

    @Override
    public Visibility render(GuiGraphics g, ToastComponent toasts, long shownFor) {
        int w = width();
        Atlas.draw(g, "toast", 0, 0, w, 32);
        // A 16px icon at y 8 is centered in the 32px strip; text starts at x 31.
        Atlas.draw(g, icon, 10, 8);
        if (body == null) {
            // Vertically centered when there is only a title.
            Px.text(g, title, 31, 12, NgTheme.ACCENT_TEXT, w - 41);
        } else {
            // Text is limited to w-41, so lines beyond the 280 cap are trimmed with an ellipsis.
            Px.text(g, title, 31, 7, NgTheme.ACCENT_TEXT, w - 41);
            Px.text(g, body, 31, 18, NgTheme.INK, w - 41);
        }
        // Six seconds, scaled by the notification time setting.
        return shownFor >= 6000.0 * toasts.getNotificationDisplayTimeMultiplier()
                ? Visibility.HIDE : Visibility.SHOW;
    }
}
