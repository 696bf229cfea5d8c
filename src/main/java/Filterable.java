/**
 * A screen whose items are filtered by the text of an entry field.
 */
public interface Filterable {

    void filterItems(Animatable source);
}
