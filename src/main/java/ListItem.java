import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An entry of a list: a text with an optional icon, and its selected and checked state. An entry
 * of a MULTIPLE list shows a check box before its icon, filled when it is checked; an entry of an
 * EXCLUSIVE list shows a round mark.
 */
public class ListItem extends IconItem {

    private static final int MARK_SIZE = 11;
    private static final int MARK_GAP = 4;

    public boolean checked;
    protected boolean selected;
    /** Whether the entry shows its check mark. */
    protected boolean marked = true;
    protected int listType;
    /** Told when the user checks or unchecks the entry, before the screen's listener. */
    SelectionListener listener;
    private int contactIndex = -1;

    public ListItem(String text, Image image, int listType, Style style) {
        super(text, image, style);
        this.listType = listType;
    }

    /**
     * An entry for the contact at index in the ContactLoader.
     */
    public ListItem(int index, String text, Image image, int listType) {
        this(text, image, listType, null);
        this.contactIndex = index;
    }

    /**
     * The index in the ContactLoader of the contact that the entry shows, or -1.
     */
    public int getContactIndex() {
        return contactIndex;
    }

    public Image getImage() {
        return getIcon();
    }

    public void setImage(Image image) {
        setIcon(image);
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
        this.checked = selected;
        repaint();
    }

    public void setMarked(boolean marked) {
        this.marked = marked;
        invalidate();
    }

    public void setListener(SelectionListener listener) {
        this.listener = listener;
    }

    private boolean showsMark() {
        return marked && (listType == Choice.EXCLUSIVE || listType == Choice.MULTIPLE);
    }

    protected void layout(int firstLineWidth, int lineWidth) {
        if (!showsMark()) {
            super.layout(firstLineWidth, lineWidth);
            return;
        }
        super.layout(firstLineWidth - MARK_SIZE - MARK_GAP, lineWidth - MARK_SIZE - MARK_GAP);
        contentWidth += MARK_SIZE + MARK_GAP;
        if (contentHeight < MARK_SIZE) contentHeight = MARK_SIZE;
    }

    public void paintText(int x, int y, int leftBorder, int rightBorder, Graphics g) {
        if (showsMark()) {
            int markY = y + (height - MARK_SIZE) / 2;
            g.setColor(0x404040);
            if (listType == Choice.MULTIPLE) {
                g.drawRect(x, markY, MARK_SIZE - 1, MARK_SIZE - 1);
                if (checked) g.fillRect(x + 3, markY + 3, MARK_SIZE - 6, MARK_SIZE - 6);
            } else {
                g.drawArc(x, markY, MARK_SIZE - 1, MARK_SIZE - 1, 0, 360);
                if (selected) g.fillArc(x + 3, markY + 3, MARK_SIZE - 6, MARK_SIZE - 6, 0, 360);
            }
            x += MARK_SIZE + MARK_GAP;
            leftBorder += MARK_SIZE + MARK_GAP;
        }
        super.paintText(x, y, leftBorder, rightBorder, g);
    }
}
