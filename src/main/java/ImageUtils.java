/**
 * Helpers for the look of list entries.
 */
public final class ImageUtils {

    private ImageUtils() {
    }

    /** Shows the entry at index fully: it takes the focus and the list is painted again. */
    public static void focusEntry(List list, int index) {
        list.setFocus(index);
        ScreenManager.refresh(list);
    }
}
