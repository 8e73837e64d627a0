package dev.quadafen.client.ui;

import dev.quadafen.common.Visibility;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * Text and icon helpers shared by the panels: truncation, centering and wrapping
 * with the game font.
 */
public final class Px {

  private Px() {}

  public static Font font() {
    return Minecraft.m_91087_().f_91062_;
  }

  /** Placement/visibility → icon sprite. */
  public static String visIcon(Visibility v) {
    // There is no default branch, so a new Visibility constant fails to compile until it gets an
    // icon.
    return switch (v) {
      case GROUP -> "icon_people";
      case FRIENDS -> "icon_friends";
      case PRIVATE -> "icon_private";
    };
  }

  /** Truncate a string to fit {@code maxWidth} pixels, append "…" if cut. */
  public static String fit(String s, int maxWidth) {
    Font f = font();
    // Strings that fit are returned unchanged, without an ellipsis.
    if (f.m_92895_(s) <= maxWidth) return s;
    // Width is reserved for the ellipsis. The zero floor means very narrow limits give just "…",
    // which can still exceed maxWidth.
    String cut = f.m_92834_(s, Math.max(0, maxWidth - f.m_92895_("…")));
    return cut + "…";
  }

  /** Truncate-and-draw a string. */
  public static void text(GuiGraphics g, String s, int x, int y, int color, int maxWidth) {
    g.m_280056_(font(), fit(s, maxWidth), x, y, color, false);
  }

  /** Truncate-and-draw a Component. */
  public static void text(GuiGraphics g, Component c, int x, int y, int color, int maxWidth) {
    text(g, c.getString(), x, y, color, maxWidth);
  }

  public static void centered(GuiGraphics g, Component c, int cx, int y, int color) {
    FormattedCharSequence s = c.m_7532_();
    // Integer halving puts odd-width text half a pixel left of center.
    g.m_280649_(font(), s, cx - Px.font().m_92724_(s) / 2, y, color, false);
  }

  /** Draw a string horizontally centered on {@code cx}. */
  public static void centered(GuiGraphics g, String s, int cx, int y, int color) {
    g.m_280056_(font(), s, cx - font().m_92895_(s) / 2, y, color, false);
  }

  /** Centered multi-line wrap (panel descriptions). */
  public static void wrapped(GuiGraphics g, Component c, int cx, int y, int width, int lines, int color) {
    List<FormattedCharSequence> parts = font().m_92923_(c, width);
    // Lines past the limit are dropped with no ellipsis. Lines are spaced 10 px apart.
    for (int i = 0; i < Math.min(lines, parts.size()); i++) {
      FormattedCharSequence s = parts.get(i);
      g.m_280649_(font(), s, cx - font().m_92724_(s) / 2, y + i * 10, color, false);
    }
  }

  /** Animation frame index taken from the wall clock. */
  public static int frame(int frames, int msPerFrame) {
    // frames and msPerFrame must be positive; zero throws ArithmeticException.
    return (int) ((System.currentTimeMillis() / msPerFrame) % frames);
  }
}
