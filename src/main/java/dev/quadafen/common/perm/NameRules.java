package dev.quadafen.common.perm;

import java.text.Normalizer;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Nickname skeletons and look-alike detection. Pure data, kept in one
 * place so every caller applies the same rule.
 */
public final class NameRules {
    /**
     * Maps a code point, as it stands after NFKD, to the latin letter it is mistaken for. Keys
     * come from single UTF-16 chars, so only look-alikes in the basic plane can be listed.
     */
    private static final Map<Integer, Character> LOOKALIKES = new HashMap<>();
    static {
        alike('a', "\u0430" + "\u0410");  // cyrillic
        alike('b', "\u0412");
        alike('c', "\u0441" + "\u0421");
        alike('e', "\u0435" + "\u0415" + "\u0451" + "\u0401");
        alike('h', "\u043d" + "\u041d" + "\u04bb" + "\u04ba");
        alike('i', "\u0456" + "\u0406" + "\u0131");
        alike('j', "\u0458" + "\u0408");
        alike('k', "\u043a" + "\u041a");
        alike('l', "\u04cf" + "\u04c0");
        alike('m', "\u043c" + "\u041c");
        alike('n', "\u043f");
        alike('o', "\u043e" + "\u041e");
        alike('p', "\u0440" + "\u0420");
        alike('r', "\u0433" + "\u0413");
        alike('s', "\u0455" + "\u0405");
        alike('t', "\u0442" + "\u0422");
        alike('v', "\u0475" + "\u0474");
        alike('x', "\u0445" + "\u0425");
        alike('y', "\u0443" + "\u0423" + "\u04af" + "\u04ae");
        alike('d', "\u0501");
        alike('q', "\u051b");
        alike('w', "\u051d");
        alike('a', "\u03b1" + "\u0391"); // greek
        alike('b', "\u03b2" + "\u0392");
        alike('e', "\u03b5" + "\u0395");
        alike('z', "\u0396");
        alike('h', "\u0397");
        alike('n', "\u03b7");
        alike('i', "\u03b9" + "\u0399");
        alike('k', "\u03ba" + "\u039a");
        alike('m', "\u039c"); // Μ mu = m
        alike('n', "\u039d");
        alike('v', "\u03bd"); // ν nu = v
        alike('o', "\u03bf" + "\u039f" + "\u03c3"); // medial sigma
        alike('p', "\u03c1" + "\u03a1");
        alike('c', "\u03c2"); // final sigma
        alike('t', "\u03c4" + "\u03a4");
        alike('u', "\u03c5" + "\u03bc"); // υ upsilon, μ mu = u
        alike('y', "\u03b3" + "\u03a5");
        alike('x', "\u03c7" + "\u03a7");
        alike('w', "\u03c9"); // ω
        // These puts run after the alike calls and override them. 0x406 and 0x399 end as 'I', not
        // 'i', so looseKey folds them into l while key still lowercases them to i.
        LOOKALIKES.put(0x406, 'I'); // І → I
        LOOKALIKES.put(0x399, 'I');
        LOOKALIKES.put(0x1c0, 'l'); // ǀ
        LOOKALIKES.put(0x2223, 'l'); // ∣
    }

    private static void alike(char latin, String confusables) {
        for (int i = 0; i < confusables.length(); i++) {
            LOOKALIKES.put((int) confusables.charAt(i), latin);
        }
    }

    private NameRules() {
    }

    /**
     * The canonical key: NFKD, marks stripped, invisibles + whitespace
     * removed, look-alikes mapped to their latin twin, then lowercased.
     */
    public static String key(String s) {
        return skeleton(s, false);
    }

    /**
     * Like {@link #key}, but additionally folds I, 1, | and l into one
     * class and 0 into o. This is a conservative reserve: it may merge
     * names that are actually distinct.
     */
    public static String looseKey(String s) {
        return skeleton(s, true);
    }

    private static String skeleton(String s, boolean loose) {
        if (s == null) return "";
        String n = Normalizer.normalize(s, Normalizer.Form.NFKD);
        StringBuilder b = new StringBuilder(n.length());
        int i = 0;
        while (i < n.length()) {
            int cp = n.codePointAt(i);
            i += Character.charCount(cp);
            // isSpaceChar also catches no-break spaces, which isWhitespace does not.
            if (Character.isWhitespace(cp) || Character.isSpaceChar(cp)) continue;
            int type = Character.getType(cp);
            // Drops zero-width and other format characters, as well as control characters.
            if (type == Character.FORMAT || type == Character.CONTROL) continue;
            // NFKD has already split accented letters into base plus mark, so dropping the marks
            // turns é into e. § is dropped the same way.
            if (cp == '§' || (cp >= 0x300 && cp <= 0x36f)) continue; // combining marks too
            Character latinTwin = LOOKALIKES.get(cp);
            int c = latinTwin != null ? latinTwin : cp;
            if (loose && (c == 'I' || c == '1' || c == '|' || c == 'l')) {
                b.append('l'); // I, 1, | and l collapse to l
                continue;
            }
            if (loose && c == '0') {
                b.append('o');
                continue;
            }
            b.appendCodePoint(Character.toLowerCase(c));
        }
        return b.toString();
    }

    /** Equal keys, or equal loose keys. A name with an empty key never
     *  matches anything. */
    public static boolean same(String a, String b) {
        String ka = key(a);
        // Without this, two names that both fold to nothing would match each other. A null name
        // keys to "" and so never matches.
        if (ka.isEmpty()) return false;
        // The loose keys are compared even when the strict ones differ, so "l0l" and "IOI" count
        // as the same (both loose to "lol").
        return ka.equals(key(b)) || looseKey(a).equals(looseKey(b));
    }

    /** A non-blank name that folds to nothing (whitespace, invisibles). */
    public static boolean invisible(String nick) {
        // A name of whitespace only is blank and is not reported. This catches names that still
        // look non-empty, such as zero-width characters alone.
        return nick != null && !nick.isBlank() && key(nick).isEmpty();
    }

    /**
     * True when nick matches any taken name under same. An empty collection, or a nick with an
     * empty key, never clashes.
     */
    public static boolean clashes(String nick, Collection<String> taken) {
        for (String t : taken) {
            if (same(nick, t)) return true;
        }
        return false;
    }
}
