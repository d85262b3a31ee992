/*
 * Null-safe string comparison.
 */
package checks;

import java.util.Objects;

public abstract class StringChecks {
    /**
     * True when both are null or a.equals(b); a null a never throws.
     */
    public static boolean same(String a, String b) {
        return Objects.equals(a, b);
    }
}
