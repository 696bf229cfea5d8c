import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;

/**
 * A screen of the toolkit: a title in a bar at the top over a content container that it lays
 * out, paints and scrolls, with the focused item following UP and DOWN. Commands are the
 * Displayable's own, shown on the soft keys; FIRE on a list sends its select command to the
 * same CommandListener.
 */
public class Form3 extends Canvas {

    private static final int TITLE_COLOR = 0xC8D4E8;
    private static final int TITLE_LINE_COLOR = 0x8098C0;
    private static final int TITLE_PADDING = 3;

    /** The items of the screen: a List puts its entries here. */
    protected ListModel content;
    /** The title. */
    protected TextItem header;
    protected Style style;
    protected int viewWidth, viewHeight;
    /** The left edge and the width of the content. */
    protected int left, width;
    /** Where the content's view starts and how tall it is. */
    protected int listY, listHeight;
    /** When a key was last pressed or the screen was last shown. */
    public long lastActivity;

    SelectionListener selectionListener;
    Filterable filterListener;
    private CommandListener listener;
    private final ObjectList commands = new ObjectList();
    private int titleHeight;

    /**
     * @param form true for a form, whose content container the screen makes; a list gives its
     * own
     */
    public Form3(String title, Style style, boolean form) {
        this.style = style;
        header = new TextItem(null, title);
        header.owner = this;
        if (form) {
            content = new ListModel(null, 0, null, style, false);
            content.fixed = true;
            content.owner = this;
            content.active = true;
        }
    }

    public void setTitle(String title) {
        header.setText(title);
    }

    public void setTitle(String title, Style style) {
        header.setTextWithStyle(title, style);
    }

    public void applyProperties(Style style) {
        this.style = style;
    }

    public void addCommand(Command command) {
        if (!commands.contains(command)) {
            commands.add(command);
        }
        super.addCommand(command);
    }

    public void removeCommand(Command command) {
        commands.remove(command);
        super.removeCommand(command);
    }

    public void clearCommands() {
        Object[] all = commands.toArray();
        for (int i = 0; i < all.length; i++) {
            super.removeCommand((Command) all[i]);
        }
        commands.clear();
    }

    public void setCommandListener(CommandListener listener) {
        this.listener = listener;
        super.setCommandListener(listener);
    }

    /**
     * Sends the command to the screen's CommandListener, as its soft key would.
     */
    public void executeCommand(Command command) {
        handleCommand(command);
    }

    protected boolean handleCommand(Command command) {
        if (listener == null) return false;
        listener.commandAction(command, this);
        return true;
    }

    /**
     * The keys that choose: the soft keys and FIRE.
     */
    public boolean isSoftKey(int keyCode, int gameAction) {
        return keyCode == -6 || keyCode == -7 || gameAction == Canvas.FIRE;
    }

    public void setSelectionListener(SelectionListener listener) {
        this.selectionListener = listener;
    }

    public void setFilterListener(Filterable listener) {
        this.filterListener = listener;
    }

    /**
     * An item's state changed: the screen is painted again.
     */
    public void onItemChanged(Animatable item) {
        repaint();
    }

    public void setFocus(int index) {
        content.setFocusIndex(index);
    }

    public int getFocusedIndex() {
        return content.getFocusIndex();
    }

    /**
     * Focuses the item at index, which scrolls the view to it.
     */
    public void scrollToItem(int index) {
        content.setFocusIndex(index);
    }

    /**
     * Sets the selection that a list starts with, when it gains its first entry.
     */
    protected void updateSelection(int index, ListModel model) {
        model.setFocusIndex(index);
        if (model.listType == Choice.EXCLUSIVE) {
            model.setSelected(index, true);
        }
    }

    /**
     * Focuses the item a, or the item at index when a is null.
     */
    public void updateSelection(int index, Animatable a, boolean showPopup) {
        if (a != null) index = content.indexOf(a);
        content.setFocusIndex(index);
    }

    /**
     * Focuses the entry at index.
     */
    public void setSelectedIndex(int index) {
        updateSelection(index, null, false);
    }

    /**
     * The list was emptied: no focus and the view back at the top.
     */
    protected void resetContent(ListModel model) {
        model.setFocusIndex(-1);
        model.setOffset(0);
        repaint();
    }

    public int contentHeight() {
        return content.contentHeight;
    }

    /**
     * Runs the items' animations; RefreshThread calls it about ten times a second.
     */
    public void update(long time, Region region) {
        onEvent(time, region);
    }

    public void onEvent(long time, Region damage) {
        content.onEvent(time, damage);
    }

    public void repaintRegion(int x, int y, int width, int height) {
        repaint(x, y, width, height);
    }

    /**
     * An item's layout changed: the screen lays out again when it paints.
     */
    protected void updateLayout(ObjectList damage, Animatable source) {
        repaint();
    }

    /**
     * Places the title and the content's view in the given bounds.
     */
    protected void layoutBounds(int offsetX, int offsetY, int maxWidth, int maxHeight) {
        left = offsetX;
        width = maxWidth;
        viewWidth = maxWidth;
        viewHeight = maxHeight;
        int titleWidth = maxWidth - 2 * TITLE_PADDING;
        header.measureHeight(titleWidth, titleWidth);
        String title = header.getText();
        titleHeight = (title == null || title.length() == 0) ? 0 : header.height + 2 * TITLE_PADDING + 1;
        listY = offsetY + titleHeight;
        listHeight = maxHeight - titleHeight;
        content.layout(width, width);
        content.setHeight(listHeight);
    }

    protected void showNotify() {
        lastActivity = System.currentTimeMillis();
        if (style != null) {
            applyProperties(style);
        }
        layoutBounds(0, 0, getWidth(), getHeight());
        content.onShow();
    }

    protected void hideNotify() {
        content.onHide();
    }

    protected void paint(Graphics g) {
        if (!content.layoutValid || !header.layoutValid || viewWidth != getWidth() || viewHeight != getHeight()) {
            layoutBounds(0, 0, getWidth(), getHeight());
        }
        if (titleHeight > 0) {
            g.setColor(TITLE_COLOR);
            g.fillRect(0, 0, viewWidth, titleHeight);
            g.setColor(TITLE_LINE_COLOR);
            g.drawLine(0, titleHeight - 1, viewWidth, titleHeight - 1);
            header.paint(left + TITLE_PADDING, TITLE_PADDING, left + TITLE_PADDING, left + width - TITLE_PADDING, g);
        }
        g.setColor(0xFFFFFF);
        g.fillRect(left, listY, width, listHeight);
        content.paint(left, listY, left, left + width, g);
    }

    protected void keyPressed(int keyCode) {
        lastActivity = System.currentTimeMillis();
        handleKeyPressed(keyCode, gameAction(keyCode));
    }

    protected void keyReleased(int keyCode) {
        handleKeyReleased(keyCode, gameAction(keyCode));
    }

    protected void keyRepeated(int keyCode) {
        lastActivity = System.currentTimeMillis();
        handleKeyRepeated(keyCode, gameAction(keyCode));
    }

    private int gameAction(int keyCode) {
        try {
            return getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            return 0;
        }
    }

    protected boolean handleKeyPressed(int keyCode, int gameAction) {
        return content.handleKeyPressed(keyCode, gameAction);
    }

    protected boolean handleKeyReleased(int keyCode, int gameAction) {
        return content.handleKeyReleased(keyCode, gameAction);
    }

    protected boolean handleKeyRepeated(int keyCode, int gameAction) {
        return content.handleKeyRepeated(keyCode, gameAction);
    }
}
