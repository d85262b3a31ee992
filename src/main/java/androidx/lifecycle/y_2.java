/*
 * Holds one object, such as a decor view or a Context, in its field a.
 */
package androidx.lifecycle;

public final class y_2 {
    public final Object a;

    public y_2(Object a) {
        this.a = a;
    }
}
