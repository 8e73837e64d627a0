package dev.quadafen.client.ui;

import dev.quadafen.client.NgClient;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Common frame for QuadaFen screens: panel art over the themed background,
 * the screen title on a ribbon crossing the top border, the connection-state
 * lamp at the top right, and a rebuild hook so client state changes show up
 * on screen.
 */
public abstract class NgScreen extends Screen {
    protected final Screen parent;

    /** Panel bounds, available once {@link #init()} has located the panel. */
    protected int px, py, pw, ph;

    /**
     * Requested panel size; init() shrinks it to fit the window, so px/py/pw/ph hold the real
     * bounds.
     */
    private final int wantW, wantH;
    /**
     * Client state version at the last layout; tick() rebuilds when NgClient reports a different
     * one.
     */
    private int seenVersion = -1;

    protected NgScreen(Component title, Screen parent, int w, int h) {
        super(title);
        this.parent = parent;
        this.wantW = w;
        this.wantH = h;
    }

    /** Adds the screen's widgets; called from init() once the panel is laid out. */
    protected abstract void build();

    protected final void init() {
        // Keeps at least 8px of window on each side and 10px above and below. For example, a 320
        // request in a 300-wide window gives pw 284 and px 8.
        pw = Math.min(wantW, width - 16);
        ph = Math.min(wantH, height - 20);
        px = (width - pw) / 2;
        // The extra 4px pushes the panel down so the ribbon, drawn 8px above py, stays on screen.
        py = (height - ph) / 2 + 4;
        // Read before build(), so a state change during build still triggers one more rebuild on
        // the next tick.
        seenVersion = NgClient.get().version();
        build();
    }

    /** Clears the widgets and lays the screen out again. */
    protected void rebuild() {
        // Without clearing, init() would add a second copy of every widget.
        clearWidgets();
        init();
    }

    /** Whether a change in client state rebuilds this screen; subclasses may
     * opt out. */
    protected boolean rebuildOnChange() {
        return true;
    }

    @Override
    public void tick() {
        super.tick();
        if (NgClient.get().version() != seenVersion && rebuildOnChange()) rebuild();
    }

    /**
     * Subclass content is drawn here, before the widgets, so it sits under them.
     */
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partial) {
        NgTheme.background(g, width, height, minecraft != null && minecraft.level != null);
        NgTheme.shadow(g, px, py, pw, ph);
        Atlas.draw(g, "panel", px, py, pw, ph);
        renderContent(g, mouseX, mouseY, partial);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partial) {
        super.render(g, mouseX, mouseY, partial);
        // Drawn after super.render so the ribbon and overlays cover the widgets.
        renderRibbon(g);
        renderOver(g, mouseX, mouseY, partial);
    }

    /** Title on a ribbon crossing the top border of the panel. */
    private void renderRibbon(GuiGraphics g) {
        String t = getTitle().getString();
        // The extra 40px gives 27px before the text for the margin and logo, and space after it. A
        // 60px title gives a 100px ribbon.
        int tw = Px.font().width(t) + 40;
        int rx = px + (pw - tw) / 2, ry = py - 8;
        Atlas.draw(g, "ribbon", rx, ry, tw, 16);
        Atlas.draw(g, "icon_logo", rx + 8, ry);
        g.drawString(Px.font(), t, rx + 27, ry + 4, NgTheme.INK, false);
    }

    /** Subclass content drawing, under the widgets. */
    protected void renderContent(GuiGraphics g, int mouseX, int mouseY, float partial) {}

    /** Draw over widgets. */
    protected void renderOver(GuiGraphics g, int mouseX, int mouseY, float partial) {}

    @Override
    public void onClose() {
        minecraft.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        return true;
    }

    /** The connection-state lamp at the top right of the panel. */
    protected void renderServerState(GuiGraphics g) {
        NgClient ng = NgClient.get();
        String dot = switch (ng.state()) {
            case ONLINE -> "dot_online";
            case CONNECTING -> "dot_busy";
            default -> "dot_offline";
        };
        String text = Px.fit(ng.stateText().getString(), 110);
        int w = Px.font().width(text);
        // Text is right-aligned 10px inside the panel edge, with the lamp 11px to its left.
        int x = px + pw - 10 - w;
        Atlas.draw(g, dot, x - 11, py + 7);
        g.drawString(Px.font(), text, x, py + 7,
                ng.online() ? NgTheme.MUTED : NgTheme.RED_TEXT, false);
    }
}
