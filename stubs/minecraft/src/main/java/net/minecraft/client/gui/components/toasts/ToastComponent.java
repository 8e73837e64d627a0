// Stand-in of Minecraft's ToastComponent: up to five toasts at once, stacked in the top right.
package net.minecraft.client.gui.components.toasts;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;

public class ToastComponent {
    private static final int SLOTS = 5;
    private final Deque<Toast> queued = new ArrayDeque<>();
    private final List<Shown> visible = new ArrayList<>();
    private final List<String> history = new ArrayList<>();

    private static final class Shown {
        final Toast toast;
        long start = -1;

        Shown(Toast t) {
            toast = t;
        }
    }

    public synchronized void addToast(Toast t) {
        queued.add(t);
    }

    public synchronized void clear() {
        queued.clear();
        visible.clear();
    }

    public double getNotificationDisplayTimeMultiplier() {
        // Fixed at 1.0, where Minecraft reads the notification display time option.
        return 1.0;
    }

    /** Every toast shown so far, as the text it drew in its first frame. */
    public synchronized List<String> history() {
        return List.copyOf(history);
    }

    public synchronized void render(GuiGraphics g) {
        while (visible.size() < SLOTS && !queued.isEmpty()) visible.add(new Shown(queued.poll()));
        long now = System.currentTimeMillis();
        int y = 0;
        for (Shown s : new ArrayList<>(visible)) {
            boolean first = s.start < 0;
            if (first) s.start = now;
            int from = g.texts().size();
            g.pose().pushPose();
            g.pose().translate((float) (g.guiWidth() - s.toast.width()), (float) y, 800f);
            Toast.Visibility v = s.toast.render(g, this, now - s.start);
            g.pose().popPose();
            if (first) {
                StringBuilder b = new StringBuilder();
                for (GuiGraphics.Text t : g.texts().subList(from, g.texts().size()))
                    b.append(b.length() == 0 ? "" : " | ").append(t.text());
                history.add(b.toString());
            }
            y += s.toast.height();
            if (v == Toast.Visibility.HIDE) visible.remove(s);
        }
    }
}
