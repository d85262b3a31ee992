/*
 * Two values held together, such as a text and its language or a pitch and a rate.
 */
package tuple;

public final class ValuePair {
    public final Object first;
    public final Object second;

    public ValuePair(Object first, Object second) {
        this.first = first;
        this.second = second;
    }
}
