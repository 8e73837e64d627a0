// Stand-in only (no Minecraft counterpart): the player's hands and eyes, typed commands on standard input run on the client thread.
package net.minecraft.client.main;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

/**
 * One command per line; each answer ends with a line "ok" or "error: ...". Commands: show, click
 * INDEX|LABEL, clickat X Y, move X Y, type TEXT, press|hold|release KEY (e.g. I, ESCAPE, CTRL+A),
 * scroll AMOUNT [INDEX], look (sprites, fills and name plates drawn), chat, toasts, clipboard, quit; and the world
 * commands of WorldCommands.
 */
public final class Console {
    private static final Map<String, Integer> KEYS = Map.ofEntries(
            Map.entry("ESCAPE", GLFW.GLFW_KEY_ESCAPE), Map.entry("ENTER", GLFW.GLFW_KEY_ENTER),
            Map.entry("TAB", GLFW.GLFW_KEY_TAB), Map.entry("BACKSPACE", GLFW.GLFW_KEY_BACKSPACE),
            Map.entry("DELETE", GLFW.GLFW_KEY_DELETE), Map.entry("SPACE", GLFW.GLFW_KEY_SPACE),
            Map.entry("LEFT", GLFW.GLFW_KEY_LEFT), Map.entry("RIGHT", GLFW.GLFW_KEY_RIGHT),
            Map.entry("UP", GLFW.GLFW_KEY_UP), Map.entry("DOWN", GLFW.GLFW_KEY_DOWN),
            Map.entry("HOME", GLFW.GLFW_KEY_HOME), Map.entry("END", GLFW.GLFW_KEY_END),
            Map.entry("KP_ENTER", GLFW.GLFW_KEY_KP_ENTER), Map.entry("LEFT_SHIFT", GLFW.GLFW_KEY_LEFT_SHIFT),
            Map.entry("LEFT_CONTROL", GLFW.GLFW_KEY_LEFT_CONTROL), Map.entry("F1", GLFW.GLFW_KEY_F1));

    private final Minecraft mc;

    private Console(Minecraft mc) {
        this.mc = mc;
    }

    public static void start(Minecraft mc) {
        Thread t = new Thread(new Console(mc)::loop, "Console");
        t.setDaemon(true);
        t.start();
    }

    private void loop() {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                line = line.strip();
                if (line.isEmpty()) continue;
                String out;
                try {
                    if (line.equals("show") || line.equals("look")) waitFrame();
                    String cmd = line;
                    CompletableFuture<String> f = new CompletableFuture<>();
                    mc.execute(() -> {
                        try {
                            f.complete(run(cmd));
                        } catch (RuntimeException e) {
                            f.completeExceptionally(e);
                        }
                    });
                    out = f.get(10, TimeUnit.SECONDS) + "ok";
                } catch (Exception e) {
                    Throwable c = e.getCause() != null ? e.getCause() : e;
                    out = "error: " + c;
                }
                synchronized (System.out) {
                    System.out.println(out);
                    System.out.flush();
                }
            }
        } catch (Exception e) {
            System.err.println("console closed: " + e);
        }
    }

    /** Lets the game draw a frame, so "show" sees the result of the commands before it. */
    private void waitFrame() throws InterruptedException {
        long start = mc.frames(), until = System.currentTimeMillis() + 2000;
        while (mc.frames() < start + 2 && System.currentTimeMillis() < until) Thread.sleep(5);
    }

    private String run(String line) {
        String[] a = line.split(" +", 2);
        String arg = a.length > 1 ? a[1] : "";
        long win = mc.getWindow().getWindow();
        switch (a[0].toLowerCase(Locale.ROOT)) {
            case "show" -> {
                return show();
            }
            case "click" -> {
                AbstractWidget w = widget(arg);
                clickAt(w.getX() + w.getWidth() / 2.0, w.getY() + w.getHeight() / 2.0);
            }
            case "clickat" -> {
                String[] xy = arg.split(" +");
                clickAt(Double.parseDouble(xy[0]), Double.parseDouble(xy[1]));
            }
            case "move" -> {
                String[] xy = arg.split(" +");
                mc.mouseHandler.moveTo(Double.parseDouble(xy[0]), Double.parseDouble(xy[1]));
            }
            case "type" -> arg.codePoints().forEach(cp -> mc.keyboardHandler.charTyped(win, cp, 0));
            case "press", "hold", "release" -> {
                int[] k = key(arg);
                if (!a[0].equalsIgnoreCase("release")) mc.keyboardHandler.keyPress(win, k[0], 0, GLFW.GLFW_PRESS, k[1]);
                if (!a[0].equalsIgnoreCase("hold")) mc.keyboardHandler.keyPress(win, k[0], 0, GLFW.GLFW_RELEASE, k[1]);
            }
            case "scroll" -> {
                String[] p = arg.split(" +");
                if (p.length > 1) {
                    AbstractWidget w = widget(p[1]);
                    mc.mouseHandler.moveTo(w.getX() + w.getWidth() / 2.0, w.getY() + w.getHeight() / 2.0);
                }
                mc.mouseHandler.onScroll(win, 0, Double.parseDouble(p[0]));
            }
            case "look" -> {
                return look();
            }
            case "chat" -> {
                StringBuilder b = new StringBuilder();
                for (Component c : mc.gui.getChat().messages()) b.append("chat ").append(c.getString()).append('\n');
                return b.toString();
            }
            case "toasts" -> {
                StringBuilder b = new StringBuilder();
                for (String t : mc.getToasts().history()) b.append("toast ").append(t).append('\n');
                for (GuiGraphics.Text t : mc.lastToastFrame()) b.append(text(t));
                return b.toString();
            }
            case "clipboard" -> {
                return "clipboard " + mc.keyboardHandler.getClipboard() + "\n";
            }
            case "world", "leave", "pos", "tab" -> {
                return WorldCommands.run(mc, a[0].toLowerCase(Locale.ROOT), arg);
            }
            case "quit" -> mc.stop();
            default -> throw new IllegalArgumentException("unknown command " + a[0]);
        }
        return "";
    }

    private void clickAt(double x, double y) {
        long win = mc.getWindow().getWindow();
        mc.mouseHandler.moveTo(x, y);
        mc.mouseHandler.onPress(win, GLFW.GLFW_MOUSE_BUTTON_LEFT, GLFW.GLFW_PRESS, 0);
        mc.mouseHandler.onPress(win, GLFW.GLFW_MOUSE_BUTTON_LEFT, GLFW.GLFW_RELEASE, 0);
    }

    /** A widget of the current screen by its index in "show", or by its label. */
    private AbstractWidget widget(String which) {
        Screen s = mc.screen;
        if (s == null) throw new IllegalStateException("no screen");
        List<? extends GuiEventListener> all = s.children();
        if (which.matches("\\d+")) {
            if (all.get(Integer.parseInt(which)) instanceof AbstractWidget w) return w;
            throw new IllegalArgumentException("not a widget: " + which);
        }
        for (GuiEventListener l : all)
            if (l instanceof AbstractWidget w && w.getMessage().getString().equalsIgnoreCase(which)) return w;
        throw new IllegalArgumentException("no widget labelled \"" + which + "\"");
    }

    /** KEY or MOD+KEY (CTRL, SHIFT, ALT): {code, modifier bits}. */
    private static int[] key(String spec) {
        int mods = 0;
        String[] parts = spec.toUpperCase(Locale.ROOT).split("\\+");
        for (int i = 0; i < parts.length - 1; i++) {
            mods |= switch (parts[i]) {
                case "CTRL" -> GLFW.GLFW_MOD_CONTROL;
                case "SHIFT" -> GLFW.GLFW_MOD_SHIFT;
                case "ALT" -> GLFW.GLFW_MOD_ALT;
                default -> throw new IllegalArgumentException("unknown modifier " + parts[i]);
            };
        }
        String k = parts[parts.length - 1];
        if (k.length() == 1 && (Character.isLetterOrDigit(k.charAt(0)))) return new int[] {k.charAt(0), mods};
        Integer code = KEYS.get(k);
        if (code == null) throw new IllegalArgumentException("unknown key " + k);
        return new int[] {code, mods};
    }

    private String show() {
        Screen s = mc.screen;
        StringBuilder b = new StringBuilder();
        if (s == null) {
            b.append("screen none\n");
        } else {
            b.append("screen ").append(s.getClass().getSimpleName()).append(" \"").append(s.getTitle().getString()).append("\"\n");
            List<? extends GuiEventListener> all = s.children();
            for (int i = 0; i < all.size(); i++) {
                GuiEventListener l = all.get(i);
                b.append("widget ").append(i).append(' ').append(l.getClass().getSimpleName());
                if (l instanceof AbstractWidget w) {
                    b.append(" \"").append(w.getMessage().getString()).append('"');
                    if (l instanceof EditBox e) b.append(" text=\"").append(e.getValue()).append('"');
                    b.append(w.active && w.visible ? " active" : " inactive");
                    if (flag(w, "selected")) b.append(" selected");
                    if (flag(w, "value")) b.append(" on");
                    if (w.getTooltip() != null) b.append(" tip=\"").append(w.getTooltip().getMessage().getString()).append('"');
                }
                if (l.isFocused()) b.append(" focused");
                b.append('\n');
            }
        }
        for (GuiGraphics.Text t : mc.lastFrame()) b.append(text(t));
        return b.toString();
    }

    private String look() {
        StringBuilder b = new StringBuilder();
        GuiGraphics g = mc.lastGraphics();
        for (GuiGraphics.Sprite s : g.sprites())
            b.append(String.format(Locale.ROOT, "sprite %d %d %dx%d %s %d %d %dx%d\n", s.x(), s.y(), s.w(), s.h(), s.texture(),
                    (int) s.u(), (int) s.v(), s.uw(), s.vh()));
        for (GuiGraphics.Fill f : g.fills())
            b.append(String.format(Locale.ROOT, "fill %d %d %d %d %08X\n", f.x1(), f.y1(), f.x2(), f.y2(), f.argb()));
        if (mc.level != null) for (String t : mc.levelRenderer.nameTags()) b.append(t).append('\n');
        return b.toString();
    }

    private static String text(GuiGraphics.Text t) {
        return "text " + t.x() + " " + t.y() + " " + t.text() + "\n";
    }

    /** A widget's own boolean state (a tab's "selected", a toggle's "value"), read as the eye sees the art. */
    private static boolean flag(Object o, String name) {
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                if (f.getType() != boolean.class) return false;
                f.setAccessible(true);
                return f.getBoolean(o);
            } catch (NoSuchFieldException e) {
                // look further up
            } catch (ReflectiveOperationException | RuntimeException e) {
                return false;
            }
        }
        return false;
    }
}
