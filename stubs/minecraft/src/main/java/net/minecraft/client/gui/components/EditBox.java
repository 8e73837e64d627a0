// Stand-in of Minecraft's EditBox: a one-line text field with cursor, selection, limit and hint.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.SharedConstants;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private boolean bordered = true;
    private int textColor = 0xFFE0E0E0;
    private int cursorPos;
    private int highlightPos;
    private Component hint;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int w, int h, Component narration) {
        super(x, y, w, h, narration);
        this.font = font;
    }

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    public void setMaxLength(int max) {
        maxLength = max;
        if (value.length() > max) {
            value = value.substring(0, max);
            changed();
        }
    }

    public void setBordered(boolean b) {
        bordered = b;
    }

    public void setTextColor(int argb) {
        textColor = argb;
    }

    public void setHint(Component hint) {
        this.hint = hint;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String s) {
        value = s.length() > maxLength ? s.substring(0, maxLength) : s;
        cursorPos = highlightPos = value.length();
        changed();
    }

    private String getHighlighted() {
        return value.substring(Math.min(cursorPos, highlightPos), Math.max(cursorPos, highlightPos));
    }

    /** Replaces the selection with the allowed characters of {@code text}, up to the limit. */
    public void insertText(String text) {
        int from = Math.min(cursorPos, highlightPos), to = Math.max(cursorPos, highlightPos);
        StringBuilder ok = new StringBuilder();
        for (char c : text.toCharArray()) if (SharedConstants.isAllowedChatCharacter(c)) ok.append(c);
        int room = maxLength - value.length() + (to - from);
        String add = ok.length() > room ? ok.substring(0, Math.max(0, room)) : ok.toString();
        value = value.substring(0, from) + add + value.substring(to);
        cursorPos = highlightPos = from + add.length();
        changed();
    }

    private void changed() {
        cursorPos = Math.min(cursorPos, value.length());
        highlightPos = Math.min(highlightPos, value.length());
        if (responder != null) responder.accept(value);
    }

    private boolean canConsumeInput() {
        return visible && isFocused();
    }

    private void deleteChars(int dir) {
        if (cursorPos != highlightPos) {
            insertText("");
            return;
        }
        int other = Math.max(0, Math.min(value.length(), cursorPos + dir));
        int from = Math.min(cursorPos, other), to = Math.max(cursorPos, other);
        if (from == to) return;
        value = value.substring(0, from) + value.substring(to);
        cursorPos = highlightPos = from;
        changed();
    }

    private void moveCursorTo(int pos, boolean select) {
        cursorPos = Math.max(0, Math.min(value.length(), pos));
        if (!select) highlightPos = cursorPos;
    }

    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        if (!canConsumeInput()) return false;
        boolean ctrl = (mods & GLFW.GLFW_MOD_CONTROL) != 0, shift = (mods & GLFW.GLFW_MOD_SHIFT) != 0;
        var kb = Minecraft.getInstance().keyboardHandler;
        if (ctrl && key == GLFW.GLFW_KEY_A) {
            cursorPos = value.length();
            highlightPos = 0;
        } else if (ctrl && key == GLFW.GLFW_KEY_C) {
            kb.setClipboard(getHighlighted());
        } else if (ctrl && key == GLFW.GLFW_KEY_V) {
            insertText(kb.getClipboard());
        } else if (ctrl && key == GLFW.GLFW_KEY_X) {
            kb.setClipboard(getHighlighted());
            insertText("");
        } else if (key == GLFW.GLFW_KEY_BACKSPACE) {
            // Ctrl+Backspace still removes one character here, unlike Minecraft, which removes a
            // whole word.
            deleteChars(-1);
        } else if (key == GLFW.GLFW_KEY_DELETE) {
            deleteChars(1);
        } else if (key == GLFW.GLFW_KEY_LEFT) {
            // With Ctrl held the cursor still moves one character (Right likewise), unlike
            // Minecraft, where Ctrl moves it by whole words.
            moveCursorTo(cursorPos - 1, shift);
        } else if (key == GLFW.GLFW_KEY_RIGHT) {
            moveCursorTo(cursorPos + 1, shift);
        } else if (key == GLFW.GLFW_KEY_HOME) {
            moveCursorTo(0, shift);
        } else if (key == GLFW.GLFW_KEY_END) {
            moveCursorTo(value.length(), shift);
        } else {
            return false;
        }
        return true;
    }

    @Override
    public boolean charTyped(char c, int mods) {
        if (!canConsumeInput()) return false;
        if (!SharedConstants.isAllowedChatCharacter(c)) return false;
        insertText(Character.toString(c));
        return true;
    }

    @Override
    public void onClick(double mx, double my) {
        int start = getX() + (bordered ? 4 : 0);
        moveCursorTo(font.plainSubstrByWidth(value, (int) mx - start).length(), false);
    }

    @Override
    protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partial) {
        // No cursor or selection is drawn, and the text never scrolls: anything wider than the box
        // is cut at its right edge, unlike Minecraft, which scrolls the text to keep the cursor in
        // view.
        int tx = getX() + (bordered ? 4 : 0), ty = bordered ? getY() + (height - 8) / 2 : getY();
        if (bordered) g.fill(getX(), getY(), getX() + width, getY() + height, isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
        if (value.isEmpty() && hint != null) g.drawString(font, hint, tx, ty, 0xFF808080, false);
        else g.drawString(font, font.plainSubstrByWidth(value, width - (bordered ? 8 : 0)), tx, ty, textColor, bordered);
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput out) {
        out.add(NarratedElementType.TITLE, Component.translatable("narration.edit_box", value));
    }
}
