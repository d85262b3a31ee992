/*
 * Holds one object, such as a decor view or a Context.
 */
package tuple;

public final class ValueHolder {
    public final Object value;

    public ValueHolder(Object value) {
        this.value = value;
    }
}
