/*
 * Lets the user edit one player's NameStyle: nickname, prefix and title text, each with its own
 * color picked from a row of swatches, plus mark buttons that insert a symbol into the prefix or
 * title box. The constructor seeds the text and colors from Names.clientTable. build() creates or
 * reuses three EditBoxes and wires each swatch row to a color field through getter and setter
 * lambdas. renderContent draws a preview from current() every frame. Save sends current() through
 * NamesClient.edit and reset sends NameStyle.EMPTY; both then close the screen.
 */
package dev.quadafen.client.ui;

import dev.quadafen.names.NameStyle;
import dev.quadafen.names.Names;
import dev.quadafen.names.NamesClient;

import java.util.UUID;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Edit one player's name style: nickname, prefix, title line, colors and
 * marks, with a live preview like the name is drawn in game.
 */
public final class NameEditScreen extends NgScreen {

    /** Preset swatch colors (-1 = default color). */
    static final int[] COLORS = {
            0xFFFFFFFF, 0x00FFFFFF, 0x00AAAAAA, 0x00FF5555,
            0x00FFAA00, 0x00FFFF55, 0x0055FF55, 0x0000AA00,
            0x0055FFFF, 0x005555FF, 0x00FF55FF, 0x00AA00AA
    };

    /** Handy title marks. */
    static final String[] MARKS = {"♛", "★", "✦", "♥", "⚑", "⚔", "✔", "✚", "☎", "✉", "♪", "☀", "⚠", "◆"};

    /**
     * The player whose style is loaded and sent on save or reset; realName is the plain profile
     * name used in the title and the preview.
     */
    private final UUID target;
    private final String realName;
    private EditBox nickBox;
    private EditBox prefixBox;
    private EditBox titleBox;
    /**
     * Box the mark buttons insert into. tick() points it at whichever of the title or prefix box
     * has focus, so a mark still lands in the last of those two that was used even after the click
     * moves focus to the button; the nick box is never chosen.
     */
    private EditBox lastMarkTarget;
    /**
     * Colors are ints as stored in NameStyle; -1 (0xFFFFFFFF in COLORS) is the default color, and
     * the other presets are RGB with a zero alpha byte.
     */
    private int nickColor;
    private int prefixColor;
    private int titleColor;

    /**
     * Hold the text while no boxes exist; build() refreshes them from the boxes before each
     * rebuild.
     */
    private String nick;
    private String prefix;
    private String title;

    public NameEditScreen(Screen parent, UUID target, String realName) {
        super(Component.translatable("quadafen.names.edit_title", realName), parent, 340, 236);
        this.target = target;
        this.realName = realName;
        // A player with no table entry starts from NameStyle.EMPTY.
        NameStyle style = Names.clientTable.getOrDefault(target, NameStyle.EMPTY);
        this.nick = style.nick();
        this.prefix = style.prefix();
        this.title = style.title();
        this.nickColor = style.color();
        this.prefixColor = style.prefixColor();
        this.titleColor = style.titleColor();
    }

    /**
     * Uses the live box text once the boxes exist and the stored strings before the first build,
     * so it is valid at any time; the colors come from the fields the swatches write.
     */
    private NameStyle current() {
        return new NameStyle(
                nickBox == null ? nick : nickBox.getValue(), nickColor,
                prefixBox == null ? prefix : prefixBox.getValue(), prefixColor,
                titleBox == null ? title : titleBox.getValue(), titleColor);
    }

    /**
     * A box that already exists is returned untouched, so its text and cursor survive the rebuild;
     * only a new box gets its max length, hint, text color and starting value.
     */
    private EditBox box(EditBox old, String value, int max, String hint) {
        EditBox b = old != null ? old : new EditBox(Px.font(), 0, 0, 100, 12, Component.translatable(hint));
        if (old == null) {
            b.setMaxLength(max);
            b.setBordered(false);
            b.setTextColor(NgTheme.FIELD_TEXT);
            b.setHint(Component.translatable(hint));
            b.setValue(value);
        }
        return b;
    }

    @Override
    protected void build() {
        // All three boxes are assigned together in build(), so a non-null nickBox means the other
        // two exist as well.
        if (nickBox != null) { // keep typed text across rebuilds
            nick = nickBox.getValue();
            prefix = prefixBox.getValue();
            title = titleBox.getValue();
        }
        // These offsets must match the ones in renderContent, which draws the field frames and
        // labels at the same positions.
        int fx = px + 74;
        int y1 = py + 58, y2 = py + 82, y3 = py + 106, y4 = py + 134;

        // Max lengths: 24 for the nickname, 12 for the prefix, 32 for the title line.
        nickBox = box(nickBox, nick, 24, "quadafen.names.nick_hint");
        place(nickBox, fx, y1, 108);
        // Twelve 10-px swatches at an 11-px pitch span 131 px, so each row ends at px + 321,
        // inside the 340-px panel.
        swatches(px + 190, y1 + 4, () -> nickColor, c -> nickColor = c);

        prefixBox = box(prefixBox, prefix, 12, "quadafen.names.prefix_hint");
        place(prefixBox, fx, y2, 108);
        swatches(px + 190, y2 + 4, () -> prefixColor, c -> prefixColor = c);

        titleBox = box(titleBox, title, 32, "quadafen.names.title_hint");
        place(titleBox, fx, y3, 108);
        swatches(px + 190, y3 + 4, () -> titleColor, c -> titleColor = c);

        // Fourteen 16-px buttons at a 17-px pitch end at fx + 237, about px + 311.
        for (int i = 0; i < MARKS.length; i++) {
            String mark = MARKS[i];
            addRenderableWidget(new PxButton(fx + i * 17, y4, 16, 18, Component.literal(mark), "button",
                    b -> insertMark(mark)).tip(Component.translatable("quadafen.names.mark_tip")));
        }
        // Before the prefix or title box has ever been focused, marks go into the prefix.
        if (lastMarkTarget == null) lastMarkTarget = prefixBox;

        int by = py + ph - 26;
        addRenderableWidget(PxButton.of(px + 10, by, 80, 20,
                Component.translatable("quadafen.names.reset"), false, b -> {
            // Reset sends the empty style rather than clearing the form, and closes without
            // asking.
            NamesClient.edit(target, NameStyle.EMPTY);
            onClose();
        }).icon("icon_refresh"));
        addRenderableWidget(PxButton.of(px + pw - 180, by, 80, 20,
                Component.translatable("quadafen.button.cancel"), false, b -> onClose()));
        addRenderableWidget(PxButton.of(px + pw - 96, by, 86, 20,
                Component.translatable("quadafen.names.save"), true, b -> {
            NamesClient.edit(target, current());
            onClose();
        }).icon("icon_check"));
    }

    /**
     * renderContent draws an 18-px field frame at (x, y, w); the box sits 4 px inside on each
     * side, so a 108-px frame gets a 100-px box.
     */
    private void place(EditBox b, int x, int y, int w) {
        b.setX(x + 4);
        b.setY(y + 4);
        b.setWidth(w - 8);
        addRenderableWidget(b);
    }

    /**
     * The mark goes in at the box's cursor and is subject to its max length; focusing the box
     * afterwards lets typing continue there.
     */
    private void insertMark(String mark) {
        EditBox b = lastMarkTarget == null ? prefixBox : lastMarkTarget;
        b.insertText(mark);
        setFocused(b);
    }

    /**
     * Every swatch in a row shares the same get and set, so a click updates the field and each
     * swatch reads it back when drawn to show which one is selected.
     */
    private void swatches(int x, int y, IntSupplier get, IntConsumer set) {
        for (int i = 0; i < COLORS.length; i++) {
            addRenderableWidget(new Swatch(x + i * 11, y, COLORS[i], get, set));
        }
    }

    @Override
    public void tick() {
        super.tick();
        // Focus on the nick box or a button leaves the target unchanged.
        if (getFocused() == titleBox) lastMarkTarget = titleBox;
        else if (getFocused() == prefixBox) lastMarkTarget = prefixBox;
    }

    @Override
    protected boolean rebuildOnChange() {
        return false;
    }

    @Override
    protected void renderContent(GuiGraphics g, int mouseX, int mouseY, float partial) {
        int lx = px + 12;
        int fx = px + 74;
        int y1 = py + 58, y2 = py + 82, y3 = py + 106, y4 = py + 134;
        // Built every frame, so the preview follows each keystroke and swatch click.
        NameStyle style = current();

        // live preview like in game: title line above the name
        int cx = px + pw / 2;
        // A one-pixel EDGE border with the dark preview fill inside it.
        g.fill(px + 40, py + 16, px + pw - 40, py + 52, NgTheme.EDGE);
        g.fill(px + 41, py + 17, px + pw - 41, py + 51, 0xFF13233A);
        Component titleLine = style.titleLine();
        Component name = style.display(Component.literal(realName));
        // With a title line, the title sits at py + 24 and the name moves down to py + 36; without
        // one the name sits at py + 30.
        int nameY = py + (titleLine == null ? 30 : 36);
        if (titleLine != null) {
            int tw = Px.font().width(titleLine);
            // The nametag backdrop is one pixel wider than the text on each side and 10 px high.
            g.fill(cx - tw / 2 - 1, py + 23, cx + tw / 2 + 1, py + 33, NgTheme.NAMETAG_BG);
            g.drawString(Px.font(), titleLine, cx - tw / 2, py + 24, 0xFFFFFFFF, false);
        }
        int nw = Px.font().width(name);
        g.fill(cx - nw / 2 - 1, nameY - 1, cx + nw / 2 + 1, nameY + 9, NgTheme.NAMETAG_BG);
        g.drawString(Px.font(), name, cx - nw / 2, nameY, 0xFFFFFFFF, false);

        Px.text(g, Component.translatable("quadafen.names.nick"), lx, y1 + 5, NgTheme.INK, 60);
        // Frame sprites are drawn here behind the boxes placed by place(); the focused box gets
        // the highlighted sprite.
        Atlas.draw(g, nickBox.isFocused() ? "field_focus" : "field", fx, y1, 108, 18);

        Px.text(g, Component.translatable("quadafen.names.prefix"), lx, y2 + 5, NgTheme.INK, 60);
        Atlas.draw(g, prefixBox.isFocused() ? "field_focus" : "field", fx, y2, 108, 18);

        Px.text(g, Component.translatable("quadafen.names.title_line"), lx, y3 + 5, NgTheme.INK, 60);
        Atlas.draw(g, titleBox.isFocused() ? "field_focus" : "field", fx, y3, 108, 18);

        Px.text(g, Component.translatable("quadafen.names.marks"), lx, y4 + 5, NgTheme.INK, 60);
        Px.text(g, Component.translatable("quadafen.names.mark_hint"), lx, y4 + 24, NgTheme.DISABLED, pw - 24);

        // The warning shows when the player may not edit others and the target is not the local
        // player; with no local player, target.equals(null) is false, so it shows as well. The
        // save button stays enabled.
        if (!Names.clientCanEditOthers && !target.equals(minecraft.player == null ? null : minecraft.player.getUUID())) {
            Px.centered(g, Component.translatable("quadafen.names.not_allowed"), cx, py + ph - 38, NgTheme.RED_TEXT);
        }
    }

    /** One color swatch button. */
    private static final class Swatch extends AbstractButton {
        private final int color;
        private final IntSupplier get;
        private final IntConsumer set;

        Swatch(int x, int y, int color, IntSupplier get, IntConsumer set) {
            super(x, y, 10, 10, Component.empty());
            this.color = color;
            this.get = get;
            this.set = set;
            // Only the default-color swatch (-1) gets a tooltip.
            if (color < 0) setTooltip(Tooltip.create(
                    Component.translatable("quadafen.names.default_color")));
        }

        @Override
        public void onPress() {
            // Writes the preset into the bound field; the selection is seen at the next render
            // through get.
            set.accept(color);
        }

        @Override
        protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partial) {
            boolean on = get.getAsInt() == color;
            int x = getX();
            int y = getY();
            // Outer edge: blue when selected, grey when hovered or focused, dark otherwise.
            g.fill(x, y, x + 10, y + 10, on ? 0xFF2266D8 : isHoveredOrFocused() ? 0xFF56697F : 0xFF13233A);
            if (color < 0) {
                g.fill(x + 1, y + 1, x + 9, y + 9, NgTheme.PANEL2);
                g.drawString(Px.font(), "×", x + 2, y + 1, NgTheme.MUTED, false);
            } else {
                // The alpha byte is forced to 0xFF because the presets carry zero alpha.
                g.fill(x + 1, y + 1, x + 9, y + 9, 0xFF000000 | color);
            }
        }

        @Override
        protected void updateWidgetNarration(NarrationElementOutput out) {
        }
    }
}
