// Stand-in of Minecraft's KeyMapping: a named action bound to a key, counting presses and holding state.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.network.chat.Component;

public class KeyMapping {
    private static final List<KeyMapping> ALL = new ArrayList<>();

    private final String name;
    private final InputConstants.Type type;
    private final int key;
    private final String category;
    private boolean down;
    private int clickCount;

    public KeyMapping(String name, InputConstants.Type type, int key, String category) {
        this.name = name;
        this.type = type;
        this.key = key;
        this.category = category;
        synchronized (ALL) {
            ALL.add(this);
        }
    }

    private static List<KeyMapping> bound(int key) {
        List<KeyMapping> out = new ArrayList<>();
        synchronized (ALL) {
            for (KeyMapping m : ALL) if (m.type == InputConstants.Type.KEYSYM && m.key == key) out.add(m);
        }
        return out;
    }

    /** A press of {@code key}: every mapping bound to it counts one click. */
    public static void click(int key) {
        for (KeyMapping m : bound(key)) m.clickCount++;
    }

    public static void set(int key, boolean down) {
        for (KeyMapping m : bound(key)) m.down = down;
    }

    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    public boolean isDown() {
        return down;
    }

    public void setDown(boolean down) {
        this.down = down;
    }

    /**
     * Scancode-type mappings never match here. Minecraft's matches compares the scancode when the
     * keysym is unknown.
     */
    public boolean matches(int keysym, int scancode) {
        return type == InputConstants.Type.KEYSYM && key == keysym;
    }

    /** The bound key's name, e.g. "I" (key.keyboard.i in the language file). */
    public Component getTranslatedKeyMessage() {
        return Component.translatable("key.keyboard." + keyName(key));
    }

    /**
     * Only letters, digits, space, escape, enter and tab get a name here; any other key, such as
     * F1 (290), gives key.keyboard.unknown. Minecraft names each GLFW key.
     */
    static String keyName(int key) {
        if (key >= 'A' && key <= 'Z' || key >= '0' && key <= '9') return String.valueOf((char) key).toLowerCase(Locale.ROOT);
        return switch (key) {
            case 32 -> "space";
            case 256 -> "escape";
            case 257 -> "enter";
            case 258 -> "tab";
            default -> "unknown";
        };
    }
}
