/**
 * The popup of a SubMenu: its entries in a list as tall as they are, up to the room it is given.
 */
public class Resolver extends ListModel {

    public Resolver(Animatable[] entries, Style style) {
        super(null, 0, entries, style, true);
    }
}
