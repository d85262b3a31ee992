/*
 * Null-safe text helpers used by the bridge and the speech cleaner, and a reader of a whole
 * response body for the bridge's HTTPS calls.
 */
package text;

import java.io.BufferedReader;
import java.io.IOException;

public abstract class TextUtil {
    // True for null, empty or only whitespace.
    public static boolean isBlank(CharSequence text) {
        if (text == null) return true;
        for (int i = 0; i < text.length(); i++) {
            if (!Character.isWhitespace(text.charAt(i))) return false;
        }
        return true;
    }

    public static CharSequence trimText(CharSequence text) {
        return text.toString().trim();
    }

    // Replaces every occurrence of target.
    public static String replaceText(String text, String target, String replacement) {
        return text.replace(target, replacement);
    }

    public static boolean equalsText(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean containsText(String text, String part) {
        return text.contains(part);
    }

    public static String readAll(BufferedReader reader) throws IOException {
        StringBuilder text = new StringBuilder();
        char[] buffer = new char[8192];
        int n;
        while ((n = reader.read(buffer)) != -1) {
            text.append(buffer, 0, n);
        }
        return text.toString();
    }
}
