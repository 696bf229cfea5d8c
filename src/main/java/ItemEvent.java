/**
 * Wraps the item whose state changed, as passed to a SelectionListener.
 */
public class ItemEvent extends Animatable {

    private final Animatable item;

    public ItemEvent(Animatable item) {
        super(null, 0, 0, null);
        this.item = item;
    }

    public Animatable getItem() {
        return item;
    }
}
