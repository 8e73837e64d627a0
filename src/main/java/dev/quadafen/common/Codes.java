/*
 * Generates, normalizes and formats six-character codes drawn from a 31-symbol alphabet, giving
 * 31^6 possible codes. random draws each character from one shared SecureRandom, normalize turns
 * typed input back into that canonical form, and pretty adds the dash for display.
 */
package dev.quadafen.common;

import java.security.SecureRandom;
import java.util.Locale;

/**
 * Friend codes: 6 presentable characters, no 0/O/1/I/L ambiguity, shown as `ABC-DEF`.
 */
public final class Codes {
    private Codes() {}

    private static final String ALPHABET = "ABCDEFGHJKMNPQRSTUVWXYZ23456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    public static String random() {
        StringBuilder b = new StringBuilder(6);
        for (int i = 0; i < 6; i++) {
            b.append(ALPHABET.charAt(RANDOM.nextInt(ALPHABET.length())));
        }
        return b.toString();
    }

    /** Accepts any case, `-` and spaces, returns the canonical 6-char form or null. */
    public static String normalize(String typed) {
        if (typed == null) return null;
        StringBuilder b = new StringBuilder();
        for (char c : typed.toUpperCase(Locale.ROOT).toCharArray()) {
            if (c == '-' || c == ' ') continue;
            // Any character outside ALPHABET rejects the whole input instead of being skipped, so
            // "abc-d1f" gives null because 1 is excluded.
            if (ALPHABET.indexOf(c) < 0) return null;
            b.append(c);
        }
        return b.length() == 6 ? b.toString() : null;
    }

    public static String pretty(String code) {
        // Input that is not six characters long is returned unchanged, and null becomes the text
        // "null" through String.valueOf.
        if (code == null || code.length() != 6) return String.valueOf(code);
        return code.substring(0, 3) + "-" + code.substring(3);
    }
}
