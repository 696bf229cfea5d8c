import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The item container of a List and of a form: its items stacked one per row, the focused one,
 * the selection, and a view that scrolls over them.
 */
public class ListModel extends Animatable {

    /** The image and style that FilteredList gives a checked entry. */
    public static Image checkedImage;
    public static Style checkedStyle = new Style();
    /** The image and style that FilteredList gives an unchecked entry. */
    public static Image uncheckedImage;
    public static Style uncheckedStyle = new Style();

    private static final int ROW_GAP = 2;
    private static final int FOCUS_COLOR = 0xB8D4F8;
    private static final int BAR_COLOR = 0x7090C0;

    /** The Choice type of the list (1 EXCLUSIVE, 2 MULTIPLE, 3 IMPLICIT), or 0 for a form. */
    public int listType;
    /** A fixed model keeps the height that setHeight gives; else it is as tall as its items. */
    public boolean fixed;
    /** UP on the first item goes to the last, and DOWN on the last to the first. */
    public boolean wrapAround;
    public Animatable focused;
    /** The item that the selection of a non-IMPLICIT list starts on. */
    public int startIndex;

    private final ObjectList items = new ObjectList();
    private final boolean highlight;
    private int focusIndex = -1;
    private Command defaultCommand;
    private int offset;
    private int maxHeight;

    /**
     * @param highlight true for a list, whose focused row is drawn highlighted
     */
    public ListModel(String name, int listType, Animatable[] content, Style style, boolean highlight) {
        super(name, 0, 0, style);
        this.listType = listType;
        this.highlight = highlight;
        this.padding = 4;
        if (listType == Choice.IMPLICIT) {
            defaultCommand = List.selectCommand;
        }
        if (content != null) {
            for (int i = 0; i < content.length; i++) {
                add(content[i]);
            }
        }
    }

    public static ListItem[] createItems(String[] texts, Image[] images, int listType, Style style) {
        ListItem[] result = new ListItem[texts.length];
        for (int i = 0; i < texts.length; i++) {
            Image image = (images != null && i < images.length) ? images[i] : null;
            result[i] = new ListItem(texts[i], image, listType, style);
        }
        return result;
    }

    public int size() {
        return items.size();
    }

    public Animatable get(int index) {
        return (Animatable) items.get(index);
    }

    public int indexOf(Animatable item) {
        return items.indexOf(item);
    }

    public Animatable[] toArray() {
        Animatable[] result = new Animatable[items.size()];
        items.toArray(result);
        return result;
    }

    public int add(Animatable item) {
        items.add(item);
        item.parent = this;
        if (focused == null) {
            setFocusIndex(0);
        }
        invalidate();
        return items.size() - 1;
    }

    /**
     * Puts item at index, before the item there; the focused item stays focused.
     */
    public void insert(int index, Animatable item) {
        items.insert(index, item);
        item.parent = this;
        if (focused == null) {
            setFocusIndex(0);
        } else if (index <= focusIndex) {
            focusIndex++;
        }
        invalidate();
    }

    public void set(int index, Animatable item) {
        items.set(index, item);
        item.parent = this;
        if (index == focusIndex) {
            setFocusIndex(index);
        }
        invalidate();
    }

    public void remove(int index) {
        items.removeAt(index);
        int f = focusIndex;
        if (index < f || f >= items.size()) {
            f--;
        }
        setFocusIndex(f);
        invalidate();
    }

    public void clear() {
        items.clear();
        setFocusIndex(-1);
        offset = 0;
        invalidate();
    }

    /**
     * Shows the items of list instead of the present ones, keeping the focused item focused when
     * it is among them.
     */
    public void setItems(ObjectList list) {
        Animatable old = focused;
        items.clear();
        items.addAll(list);
        for (int i = 0; i < items.size(); i++) {
            get(i).parent = this;
        }
        setFocusIndex(items.indexOf(old));
        invalidate();
    }

    public void setItemContent(int index, String text, Image image, Style style) {
        ListItem item = (ListItem) get(index);
        item.setTextWithStyle(text, style);
        if (image != null) item.setImage(image);
    }

    /**
     * Prepares an entry for this list with the given selection.
     */
    public void initItem(ListItem item, boolean selected) {
        item.listType = listType;
        item.setSelected(selected);
    }

    /**
     * The command that FIRE on an IMPLICIT list sends to the screen's listener.
     */
    public void setDefault(Command command) {
        defaultCommand = command;
    }

    public Animatable getFocused() {
        return focused;
    }

    public int getFocusIndex() {
        return focusIndex;
    }

    /**
     * Focuses the item at index (none for an index outside the items) and scrolls the view to it.
     */
    public void setFocusIndex(int index) {
        if (index < 0 || index >= items.size()) {
            index = -1;
        }
        if (focused != null) {
            focused.hasFocus = false;
            focused.resetScroll(focused.style);
        }
        focusIndex = index;
        focused = index == -1 ? null : get(index);
        if (focused != null) {
            focused.hasFocus = true;
        }
        showFocus();
        repaint();
    }

    /**
     * The focused entry on an IMPLICIT list; else the first selected one, or -1.
     */
    public int getSelectedIndex() {
        if (listType == Choice.IMPLICIT) {
            return focusIndex;
        }
        for (int i = 0; i < items.size(); i++) {
            if (((ListItem) get(i)).selected) return i;
        }
        return -1;
    }

    /**
     * Selects or unselects an entry without telling any listener. Outside MULTIPLE lists one
     * entry stays selected, and on an IMPLICIT list the selected entry is the focused one.
     */
    public void setSelected(int index, boolean selected) {
        if (index < 0 || index >= items.size()) return;
        if (listType != Choice.MULTIPLE && selected) {
            for (int i = 0; i < items.size(); i++) {
                ((ListItem) get(i)).setSelected(false);
            }
        }
        ((ListItem) get(index)).setSelected(selected);
        if (listType == Choice.IMPLICIT && selected) {
            setFocusIndex(index);
        }
        repaint();
    }

    public void setHeight(int height) {
        this.height = height;
        showFocus();
    }

    public void setMaxHeight(int maxHeight) {
        this.maxHeight = maxHeight;
    }

    /**
     * Scrolls the view to offset pixels from the top of the items.
     */
    public void setOffset(int offset) {
        this.offset = offset;
        clampOffset();
    }

    protected void measure(int firstLineWidth, int lineWidth) {
        layout(firstLineWidth, lineWidth);
    }

    /**
     * Lays the items out one per row. contentHeight is the height of all rows; a fixed model
     * keeps its height, another is as tall as its rows up to its maximum height. A model that
     * isn't fixed is as wide as its widest item.
     */
    protected void layout(int firstLineWidth, int lineWidth) {
        int itemWidth = firstLineWidth - 2 * padding;
        int total = 0;
        int widest = 0;
        Animatable[] a = toArray();
        for (int i = 0; i < a.length; i++) {
            a[i].measureHeight(itemWidth, itemWidth);
            total += a[i].height + 2 * ROW_GAP;
            if (a[i].width > widest) widest = a[i].width;
        }
        contentHeight = total;
        contentWidth = widest + 2 * padding;
        if (fixed) {
            width = firstLineWidth;
        } else {
            width = contentWidth;
            height = (maxHeight > 0 && total > maxHeight) ? maxHeight : total;
        }
        layoutValid = true;
        showFocus();
    }

    public void updateLayout(ObjectList damage) {
        if (!layoutValid && width > 0) {
            layout(width, width);
            if (damage != null) damage.add(this);
        }
    }

    public void paintText(int x, int y, int leftBorder, int rightBorder, Graphics g) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        g.clipRect(x, y, width, height);
        int rowY = y - offset;
        Animatable[] a = toArray();
        for (int i = 0; i < a.length; i++) {
            Animatable item = a[i];
            int rowHeight = item.height + 2 * ROW_GAP;
            if (rowY + rowHeight > y && rowY < y + height) {
                if (highlight && item == focused) {
                    g.setColor(FOCUS_COLOR);
                    g.fillRect(x, rowY, width, rowHeight);
                }
                item.paint(x + padding, rowY + ROW_GAP, x + padding, x + width - padding, g);
            }
            rowY += rowHeight;
        }
        if (contentHeight > height && height > 0) {
            // the scroll bar, in the right padding
            int thumb = height * height / contentHeight;
            int thumbY = y + offset * height / contentHeight;
            g.setColor(0xE0E0E0);
            g.fillRect(x + width - 3, y, 3, height);
            g.setColor(BAR_COLOR);
            g.fillRect(x + width - 3, thumbY, 3, thumb < 4 ? 4 : thumb);
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public void onEvent(long time, Region damage) {
        super.onEvent(time, damage);
        Animatable[] a = toArray();
        for (int i = 0; i < a.length; i++) {
            a[i].onEvent(time, damage);
        }
    }

    protected void onShow() {
        Animatable[] a = toArray();
        for (int i = 0; i < a.length; i++) {
            a[i].onShow();
        }
    }

    protected void onHide() {
        Animatable[] a = toArray();
        for (int i = 0; i < a.length; i++) {
            a[i].onHide();
        }
    }

    /**
     * Keys go to the focused item first. UP and DOWN move the focus; FIRE sends the default
     * command of an IMPLICIT list, checks or unchecks the focused entry of a MULTIPLE list and
     * selects the focused entry of an EXCLUSIVE one.
     */
    protected boolean handleKeyPressed(int keyCode, int gameAction) {
        Animatable item = focused;
        if (item != null && item.handleKeyPressed(keyCode, gameAction)) {
            return true;
        }
        if (gameAction == Canvas.UP || gameAction == Canvas.DOWN) {
            return move(gameAction == Canvas.DOWN);
        }
        if (gameAction == Canvas.FIRE && item != null) {
            if (listType == Choice.IMPLICIT) {
                if (defaultCommand != null && getHost() != null) {
                    getHost().executeCommand(defaultCommand);
                }
            } else if (listType == Choice.MULTIPLE) {
                ListItem entry = (ListItem) item;
                entry.setSelected(!entry.checked);
                SelectionListener listener = entry.listener;
                if (listener == null && getHost() != null) {
                    listener = getHost().selectionListener;
                }
                if (listener != null) {
                    listener.onItemChanged(new ItemEvent(entry));
                }
            } else if (listType == Choice.EXCLUSIVE) {
                setSelected(focusIndex, true);
            } else {
                return false;
            }
            return true;
        }
        return false;
    }

    protected boolean handleKeyReleased(int keyCode, int gameAction) {
        Animatable item = focused;
        return item != null && item.handleKeyReleased(keyCode, gameAction);
    }

    protected boolean handleKeyRepeated(int keyCode, int gameAction) {
        Animatable item = focused;
        if (item != null && item.handleKeyRepeated(keyCode, gameAction)) {
            return true;
        }
        if (gameAction == Canvas.UP || gameAction == Canvas.DOWN) {
            return move(gameAction == Canvas.DOWN);
        }
        return false;
    }

    /**
     * Scrolls through a focused item taller than the view, else moves the focus to the next or
     * the previous item.
     */
    private boolean move(boolean down) {
        int n = items.size();
        if (focused != null) {
            int top = rowTop(focusIndex);
            int bottom = top + focused.height + 2 * ROW_GAP;
            int step = height / 2;
            if (down && bottom > offset + height) {
                setOffset(offset + step);
                repaint();
                return true;
            }
            if (!down && top < offset) {
                setOffset(offset - step);
                repaint();
                return true;
            }
        }
        int next = focusIndex + (down ? 1 : -1);
        if (next < 0 || next >= n) {
            if (!wrapAround || n == 0) return false;
            next = down ? 0 : n - 1;
        }
        setFocusIndex(next);
        return true;
    }

    private int rowTop(int index) {
        int top = 0;
        for (int i = 0; i < index; i++) {
            top += get(i).height + 2 * ROW_GAP;
        }
        return top;
    }

    /**
     * Scrolls the view so that the focused row shows (its top, when it is taller than the view).
     */
    private void showFocus() {
        if (focused != null && layoutValid && height > 0) {
            int top = rowTop(focusIndex);
            int bottom = top + focused.height + 2 * ROW_GAP;
            if (bottom > offset + height) offset = bottom - height;
            if (top < offset) offset = top;
        }
        clampOffset();
    }

    private void clampOffset() {
        if (offset > contentHeight - height) offset = contentHeight - height;
        if (offset < 0) offset = 0;
    }
}
