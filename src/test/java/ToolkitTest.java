/*
 * Exercises toolkit components that the application does not use: a filtered list, a submenu
 * popup, an image painter, two borders and text wrapping. The program is started once for the
 * whole class, and each screen is shown over its first screen. Each check reads back either the
 * texts of a form's current content or single pixels drawn onto an off-screen image that starts
 * white.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The toolkit pieces that the application does not use, as a caller uses them. */
public class ToolkitTest extends SendmRunner {
    @BeforeClass
    public static void startSendm() throws Exception {
        start(BOOK);
        // the program's first screen; the toolkit screens are shown over it
        screen(AlertScreen2.class, "registration message");
    }

    static void show(Form3 f) throws Exception {
        AppContext.show(Display.getDisplay(midlet), f);
        // The check waits on isShown so that no key is sent to the form before it is displayed.
        waitFor("the screen", () -> f.isShown());
    }

    static String[] visible(Form3 f) {
        String[] r = new String[f.content.size()];
        // Each content element is cast to ListItem, so this works only for forms that hold list
        // items.
        for (int i = 0; i < r.length; i++) r[i] = ((ListItem) f.content.get(i)).getText();
        return r;
    }

    static int rgb(Image img, int x, int y) {
        int[] p = new int[1];
        img.getRGB(p, 0, 1, x, y, 1, 1);
        // The alpha byte is masked off so that results compare against plain 0xRRGGBB constants.
        return p[0] & 0xFFFFFF;
    }

    static Image blank(int w, int h) {
        Image img = Image.createImage(w, h);
        Graphics g = img.getGraphics();
        // A white background lets a test tell unpainted pixels (0xFFFFFF) from painted ones.
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, w, h);
        return img;
    }

    @Test
    public void filteredListNarrowsAsTextIsTyped() throws Exception {
        FilteredList list = new FilteredList("Fruit", Choice.IMPLICIT, AppContext.listStyle);
        for (String t : new String[] {"Apple", "Banana", "Avocado"}) list.appendItem(t, null, AppContext.itemStyle);
        show(list);
        // Typing a keeps Apple and Avocado but drops Banana, which contains a but does not start
        // with it. So the match is on the start of the text and ignores case.
        type(list, "a");
        assertEquals(Arrays.asList("Apple", "Avocado"), Arrays.asList(visible(list)));
        type(list, "v");
        assertEquals(Arrays.asList("Avocado"), Arrays.asList(visible(list)));
        // The assertion below expects the two entries matched by a alone, so this key undoes the
        // last typed character.
        list.keyPressed(-8);
        assertEquals(2, visible(list).length);
    }

    @Test
    public void subMenuOpensItsPopupAndRunsTheChosenEntry() throws Exception {
        Command reply = new Command("Reply", Command.ITEM, 1);
        Command replyAll = new Command("Reply all", Command.ITEM, 1);
        Command replyOne = new Command("Reply one", Command.ITEM, 2);
        Resolver popup = new Resolver(new Animatable[] {new SubMenu(replyAll, null, AppContext.itemStyle),
                new SubMenu(replyOne, null, AppContext.itemStyle)}, AppContext.itemStyle);
        SubMenu menu = new SubMenu(reply, popup, AppContext.itemStyle);
        Form2 form = new Form2("Menu", AppContext.baseStyle);
        form.addItem(menu);
        // A one-element array lets the lambda store the command it receives.
        Command[] chosen = new Command[1];
        form.setCommandListener((c, d) -> chosen[0] = c);
        show(form);
        // RIGHT opens the popup on the menu entry, DOWN moves from Reply all to Reply one, and
        // FIRE runs it. The listener therefore gets replyOne, not the command of the menu itself.
        key(form, Canvas.RIGHT);
        key(form, Canvas.DOWN);
        key(form, Canvas.FIRE);
        assertSame(replyOne, chosen[0]);
    }

    @Test
    public void imagePainterFillsAndCentresItsImage() throws Exception {
        Image icon = Image.createImage("/alertSuccess.png");
        int iconPixel = rgb(icon, icon.getWidth() / 2, icon.getHeight() / 2);
        // The canvas is 20 pixels wider and taller than the icon. Centred, the icon leaves a
        // 10-pixel margin, so (2,2) shows only the red background, while the canvas centre falls
        // on the icon's centre.
        int w = icon.getWidth() + 20, h = icon.getHeight() + 20;
        Image img = blank(w, h);
        new ImagePainter(0xFF0000, "/alertSuccess.png", Graphics.HCENTER | Graphics.VCENTER, 0, 0)
                .drawContent(0, 0, w, h, img.getGraphics());
        assertEquals(0xFF0000, rgb(img, 2, 2));
        assertEquals(iconPixel, rgb(img, w / 2, h / 2));
    }

    @Test
    public void rectBorderFillsAndStrokesWithItsThickness() throws Exception {
        Image img = blank(20, 20);
        // The first colour fills and the second strokes. With thickness 2 on a 20x20 area, rows
        // and columns 0, 1, 18 and 19 are blue, and the fill starts at (2,2).
        new RectBorder(new ValueSource(0x00FF00), new ValueSource(0x0000FF), 2).drawContent(0, 0, 20, 20, img.getGraphics());
        assertEquals(0x0000FF, rgb(img, 0, 0));
        assertEquals(0x0000FF, rgb(img, 1, 10));
        assertEquals(0x0000FF, rgb(img, 19, 19));
        assertEquals(0x00FF00, rgb(img, 2, 2));
        assertEquals(0x00FF00, rgb(img, 10, 10));
    }

    @Test
    public void underlineBorderDrawsLinesAtTheBottom() throws Exception {
        Image img = blank(20, 20);
        // The area is 10 high at y 0, so the two lines land on rows 9 and 10 and leave rows 8 and
        // 11 white.
        new UnderlineBorder(0xFF0000, 2).paint(0, 0, 20, 10, img.getGraphics());
        assertEquals(0xFF0000, rgb(img, 5, 10));
        assertEquals(0xFF0000, rgb(img, 5, 9));
        assertEquals(0xFFFFFF, rgb(img, 5, 8));
        assertEquals(0xFFFFFF, rgb(img, 5, 11));
    }

    @Test
    public void textWrapsAtTheWidthThatFits() throws Exception {
        Font font = Font.getDefaultFont();
        // A line holds exactly four a, so nine a wrap into 4 + 4 + 1.
        int w = font.stringWidth("aaaa");
        // a paragraph ending in a line feed keeps no line feed; an empty last line follows
        assertEquals(Arrays.asList("ab", "aaaa", ""), Arrays.asList(TextUtil.wrap("ab\naaaa\n", font, w, w)));
        // a space at the overflow ends the line, and the next line is measured from its first character
        assertEquals(Arrays.asList("aaaa", "aaaa", "a"), Arrays.asList(TextUtil.wrap("aaaa aaaaa", font, w, w)));
        // a word longer than the line is cut after the last character that fits
        assertEquals(Arrays.asList("aaaa", "aaaa", "a"), Arrays.asList(TextUtil.wrap("aaaaaaaaa", font, w, w)));
    }
}
