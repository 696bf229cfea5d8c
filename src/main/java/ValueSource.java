/**
 * An int provider, such as a colour, that a style or a border asks for its value when it needs it.
 * Subclasses can give a value that changes.
 */
public class ValueSource {

    private int value;

    public ValueSource(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public Integer getInteger() {
        return new Integer(getValue());
    }
}
