/*
 * Helpers for the rules flow without server types: normalizing and comparing the code, checking
 * versions, counting the attempts left and joining arguments.
 */
package de.galvedor.rules;

import java.util.Locale;

/** Reine Regel-Logik ohne Bukkit. */
final class RulesLogic {

    private RulesLogic() {
    }

    static String normalize(String s) {
        // Null becomes empty, and the root locale keeps lowercasing independent of the server's
        // default language.
        return s == null ? "" : s.trim().toLowerCase(Locale.ROOT);
    }

    /** Code richtig? Ein leerer erwarteter Code passt nie. */
    static boolean codeMatches(String expected, String given) {
        String e = normalize(expected);
        return !e.isEmpty() && e.equals(normalize(given));
    }

    /** Bestaetigung gueltig, wenn die bestaetigte Version mindestens die aktuelle ist. */
    static boolean accepted(Long version, long current) {
        // A missing version never counts; stored 3 against current 2 gives true.
        return version != null && version >= current;
    }

    /** Verbleibende Versuche; {@code -1} = unbegrenzt, {@code 0} = Kick faellig. */
    static int attemptsLeft(int max, int used) {
        // Example: max 5 and used 7 gives 0 after clamping, and max 0 gives -1.
        return max <= 0 ? -1 : Math.max(0, max - used);
    }

    static String joinArgs(String[] a, int from) {
        StringBuilder sb = new StringBuilder();
        // A start index at or beyond the array length returns an empty string.
        for (int i = from; i < a.length; i++) {
            if (sb.length() > 0) sb.append(' ');
            sb.append(a[i]);
        }
        return sb.toString();
    }
}
