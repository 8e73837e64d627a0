package dev.quadafen.names;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;

/**
 * How one player wants their name to render: an optional nickname, an optional colour, an
 * optional prefix and an optional title. "Empty" means vanilla — the style imposes nothing.
 *
 * <p>A colour is {@code -1} (unset) or a 24-bit RGB value; the alpha bits are ignored and
 * {@link #display} renders in full opacity.
 */
public record NameStyle(String nick, int color, String prefix, int prefixColor, String title, int titleColor) {

    public static final NameStyle EMPTY = new NameStyle("", -1, "", -1, "", -1);

    /** Longer than any sane Minecraft name — generous, still bounded. */
    public static final int NICK_MAX = 24;
    public static final int PREFIX_MAX = 12;
    /** A title line can carry a word or two. */
    public static final int TITLE_MAX = 32;

    /**
     * Every instance is normalised here, including ones read from the network or NBT, so the
     * length, character and colour rules hold whatever the source.
     */
    public NameStyle {
        nick = clean(nick, NICK_MAX);
        prefix = clean(prefix, PREFIX_MAX);
        title = clean(title, TITLE_MAX);
        color = rgb(color);
        prefixColor = rgb(prefixColor);
        titleColor = rgb(titleColor);
    }

    /** Drops {@code §} signs and control characters, bounds the length, trims surrounding whitespace. */
    static String clean(String s, int max) {
        if (s == null) return "";
        StringBuilder b = new StringBuilder();
        // The bound counts kept chars (UTF-16 units), not input chars. Stripping runs after
        // truncation, so the result can be shorter than max. For example, clean("  ab\tc  ", 24)
        // gives "abc".
        for (int i = 0; i < s.length() && b.length() < max; i++) {
            char c = s.charAt(i);
            if (c == '§' || c < 0x20 || c == 0x7F) continue;
            b.append(c);
        }
        return b.toString().strip();
    }

    /** Keeps colours in the plain 24-bit space so no stray alpha can slip through. */
    private static int rgb(int c) {
        // Any negative int means unset, including values with the top bit set, so 0xFF123456
        // becomes -1. 0x12ABCDEF becomes 0xABCDEF.
        return c < 0 ? -1 : c & 0xFFFFFF;
    }

    public boolean isEmpty() {
        // A name colour alone counts as a style because it recolours the real name. prefixColor
        // and titleColor alone do not, since they have no text to colour.
        return nick.isEmpty() && color < 0 && prefix.isEmpty() && title.isEmpty();
    }

    /**
     * The floating title line over the player's name tag, or {@code null} when none is set.
     *
     * <p>Unlike {@link #display} this is client-evaluated: the title is purely visual, so the
     * client renders it straight from the synced {@link NameStyle} rather than riding on the
     * entity's data.
     */
    public Component titleLine() {
        if (title.isEmpty()) return null;
        // An unset title colour falls back to gold.
        return Component.literal(title).withStyle(Style.EMPTY.withColor(
                TextColor.fromRgb(titleColor >= 0 ? titleColor : ChatFormatting.GOLD.getColor())));
    }

    /** The display name: the nick (or {@code realName}) in its colour, after the prefix if one is set. */
    public Component display(Component realName) {
        // copy() keeps withStyle from mutating the caller's component in place.
        MutableComponent name = nick.isEmpty() ? realName.copy() : Component.literal(nick);
        if (color >= 0) {
            name = name.withStyle(Style.EMPTY.withColor(TextColor.fromRgb(color)));
        }
        if (prefix.isEmpty()) return name;
        MutableComponent p = Component.literal(prefix + " ");
        // An unset prefix colour falls back to 0xFFAA00.
        p = p.withStyle(Style.EMPTY.withColor(TextColor.fromRgb(prefixColor >= 0 ? prefixColor : 0xFFAA00)));
        // Both pieces are siblings under an empty parent, so an uncoloured name does not inherit
        // the prefix colour, as it would if appended to p.
        return Component.empty().append(p).append(name);
    }

    public void write(FriendlyByteBuf buf) {
        // The wire limits of 64/64/128 sit above NICK_MAX, PREFIX_MAX and TITLE_MAX, and read()
        // must use the same limits and field order.
        buf.writeUtf(nick, 64);
        buf.writeInt(color);
        buf.writeUtf(prefix, 64);
        buf.writeInt(prefixColor);
        buf.writeUtf(title, 128);
        buf.writeInt(titleColor);
    }

    public static NameStyle read(FriendlyByteBuf buf) {
        return new NameStyle(buf.readUtf(64), buf.readInt(), buf.readUtf(64), buf.readInt(),
                buf.readUtf(128), buf.readInt());
    }

    public CompoundTag toTag() {
        CompoundTag t = new CompoundTag();
        t.putString("nick", nick);
        t.putInt("color", color);
        t.putString("prefix", prefix);
        t.putInt("prefixColor", prefixColor);
        t.putString("title", title);
        t.putInt("titleColor", titleColor);
        return t;
    }

    public static NameStyle fromTag(CompoundTag t) {
        // A missing colour key reads as -1 (unset). Plain getInt would give 0, which is a set
        // colour (black).
        return new NameStyle(t.getString("nick"),
                t.contains("color") ? t.getInt("color") : -1,
                t.getString("prefix"),
                t.contains("prefixColor") ? t.getInt("prefixColor") : -1,
                t.getString("title"),
                t.contains("titleColor") ? t.getInt("titleColor") : -1);
    }
}
