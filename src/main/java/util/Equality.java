/*
 * Null-safe equality.
 */
package util;

import java.util.Objects;

public abstract class Equality {
    /**
     * True when both are null or when a.equals(b) holds.
     */
    public static boolean areEqual(Object a, Object b) {
        return Objects.equals(a, b);
    }
}
