/**
 * Told when the user checks or unchecks an entry of a multiple choice list. The item passed is an
 * ItemEvent that wraps the entry.
 */
public interface SelectionListener {

    void onItemChanged(Animatable item);
}
