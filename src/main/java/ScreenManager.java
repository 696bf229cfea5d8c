import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 * Questions about the screen on display.
 */
public final class ScreenManager {

    private ScreenManager() {
    }

    public static boolean isShowing(Displayable d) {
        return d != null && d.isShown();
    }

    /**
     * Lays a toolkit screen out again and repaints it.
     */
    public static void refresh(Displayable d) {
        if (d instanceof Form3) {
            ((Form3) d).content.invalidate();
        }
    }

    public static Displayable getCurrentDisplayable(Display display) {
        return display.getCurrent();
    }
}
