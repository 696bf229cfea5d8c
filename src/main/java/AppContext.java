import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * What the screens share: the display, the MIDlet, the toolkit screen on display, the named
 * styles, and the images loaded.
 */
public class AppContext {

    public static Display display;
    public static MIDlet midlet;
    /** The toolkit screen last shown, which RefreshThread updates. */
    public static Form3 currentForm;

    private static final int BLACK = 0x000000;
    private static final int GREY = 0x999999;
    private static final int TITLE = 0x102050;

    /** List screens and their entries. */
    public static final Style listStyle = create(BLACK, Font.STYLE_PLAIN);
    public static final Style itemStyle = create(BLACK, Font.STYLE_PLAIN);
    /** Forms and the texts on them. */
    public static final Style baseStyle = create(BLACK, Font.STYLE_PLAIN);
    public static final Style bodyStyle = create(BLACK, Font.STYLE_PLAIN);
    public static final Style fieldStyle = create(BLACK, Font.STYLE_PLAIN);
    public static final Style nameStyle = create(BLACK, Font.STYLE_PLAIN);
    public static final Style alertStyle = create(BLACK, Font.STYLE_PLAIN);
    /** Main menu rows: a row with something in it, and an empty one. */
    public static final Style activeStyle = create(BLACK, Font.STYLE_BOLD);
    public static final Style inactiveStyle = create(GREY, Font.STYLE_PLAIN);
    /** Titles. */
    public static final Style emptyStyle = create(TITLE, Font.STYLE_PLAIN);
    public static final Style titleStyle = create(TITLE, Font.STYLE_BOLD);
    public static final Style formStyle = create(TITLE, Font.STYLE_BOLD);
    public static final Style groupsStyle = create(TITLE, Font.STYLE_BOLD);
    public static final Style outboxStyle = create(TITLE, Font.STYLE_BOLD);
    public static final Style sentStyle = create(TITLE, Font.STYLE_BOLD);
    public static final Style draftsStyle = create(TITLE, Font.STYLE_BOLD);
    public static final Style templatesStyle = create(TITLE, Font.STYLE_BOLD);
    public static final Style helpStyle = create(TITLE, Font.STYLE_BOLD);

    private static final Hashtable images = new Hashtable();
    private static RefreshThread refreshThread;

    private static Style create(int color, int fontStyle) {
        return new Style(0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 20, color,
                Font.getFont(Font.FACE_PROPORTIONAL, fontStyle, Font.SIZE_MEDIUM), null, null, null, null);
    }

    /**
     * Shows d. A toolkit screen becomes currentForm, and the first one shown starts
     * RefreshThread.
     */
    public static void show(Display display, Displayable d) {
        if (d instanceof Form3) {
            currentForm = (Form3) d;
            RefreshThread.refreshing = true;
            if (refreshThread == null) {
                refreshThread = new RefreshThread();
                refreshThread.start();
            }
        }
        display.setCurrent(d);
    }

    /**
     * Loads the image at path in the jar, keeping it for later loads when cache is set.
     */
    public static Image loadImage(String path, Object requester, boolean cache) throws IOException {
        Image image = (Image) images.get(path);
        if (image == null) {
            image = Image.createImage(path);
            if (cache) {
                images.put(path, image);
            }
        }
        return image;
    }

    /**
     * Forgets the images kept; RefreshThread calls it when no toolkit screen is on display.
     */
    public static void release() {
        images.clear();
    }
}
