import javax.microedition.lcdui.Graphics;

/**
 * The base of every item of the toolkit: its style, size, layout, painting, focus and keys.
 * Items live in a container (parent, such as a ListModel) on a screen (owner, a Form3).
 */
public class Animatable {

    /** The gap between an icon and a text above or below it, when the style sets none. */
    protected static int defaultIconGap = 2;

    public String name;
    public int kind;
    public int elementType;
    protected Style style;
    /** The container holding the item. */
    public Animatable parent;
    /** The screen the item is on; items in a container find it through their parent. */
    public Form3 owner;

    public int width, height;
    public int contentWidth, contentHeight;
    protected int padding = 2;
    protected int layoutFlags;
    protected boolean fillWidth;
    protected boolean alignStart, alignEnd, centerAlign, alignRight;
    protected int alignment;
    protected int lineSpacing;
    protected int anchor;
    protected boolean layoutValid;
    protected boolean hasFocus;
    public boolean active;
    protected boolean animated;
    /** The item's place relative to its container, for items that are placed by hand. */
    public int offsetX, offsetY;

    /** Where the item was last painted, for the areas that it asks to repaint. */
    private int screenX, screenY;

    public Animatable(String name, int kind, int elementType, Style style) {
        this.name = name;
        this.kind = kind;
        this.elementType = elementType;
        if (style != null) {
            loadStyle(style);
        }
    }

    public void loadStyle(Style style) {
        this.style = style;
        layoutValid = false;
    }

    /**
     * Sets width and height (and contentWidth and contentHeight) for the given widths.
     */
    protected void layout(int firstLineWidth, int lineWidth) {
    }

    public int measureWidth(int firstLineWidth, int lineWidth) {
        measure(firstLineWidth, lineWidth);
        return width;
    }

    public int measureHeight(int firstLineWidth, int lineWidth) {
        measure(firstLineWidth, lineWidth);
        return height;
    }

    /**
     * TextItem.layout gives the size of its text in width and height, and the items built on it
     * (IconItem, SubMenu, ListItem) add their parts to contentWidth and contentHeight, which they
     * expect to hold the text's size. So a first pass finds the text's size, a second starts
     * from it, and the item's size is the larger of the two.
     */
    protected void measure(int firstLineWidth, int lineWidth) {
        contentWidth = 0;
        contentHeight = 0;
        layout(firstLineWidth, lineWidth);
        contentWidth = width;
        contentHeight = height;
        layout(firstLineWidth, lineWidth);
        if (contentWidth > width) width = contentWidth;
        if (contentHeight > height) height = contentHeight;
        layoutValid = true;
    }

    /**
     * Paints the style's background, the item's content and the style's border. An item whose
     * layout is out of date is laid out first, in the width between the borders.
     */
    public void paint(int x, int y, int leftBorder, int rightBorder, Graphics g) {
        if (!layoutValid) {
            measure(rightBorder - leftBorder, rightBorder - leftBorder);
        }
        screenX = x;
        screenY = y;
        if (style != null && style.border != null) {
            style.border.drawContent(x, y, width, height, g);
        }
        paintText(x, y, leftBorder, rightBorder, g);
        if (style != null && style.lineBorder != null) {
            style.lineBorder.paint(x, y, width, height, g);
        }
    }

    public void paintText(int x, int y, int leftBorder, int rightBorder, Graphics g) {
    }

    /**
     * Marks the item's layout (and its containers') out of date and has the screen lay out and
     * repaint.
     */
    public void invalidate() {
        layoutValid = false;
        for (Animatable p = parent; p != null; p = p.parent) {
            p.layoutValid = false;
        }
        Form3 host = getHost();
        if (host != null) {
            host.updateLayout(null, this);
        }
    }

    protected void relayout() {
        invalidate();
    }

    /**
     * Adds an area of the item, given relative to the item, to the region that the screen
     * repaints.
     */
    public void invalidate(Widget source, Animatable child, Region region, int x, int y, int w, int h) {
        paintRegion(region, x, y, w, h);
    }

    public void paintRegion(Region region, int x, int y, int w, int h) {
        region.addRect(screenX + x, screenY + y, w, h);
    }

    protected void paintInto(Region region, int x, int y, int w, int h) {
        paintRegion(region, x, y, w, h);
    }

    protected void repaint() {
        Form3 host = getHost();
        if (host != null) {
            host.repaint();
        }
    }

    /**
     * Lays the item out again when its layout is out of date, adding it to damage.
     */
    public void updateLayout(ObjectList damage) {
        if (!layoutValid) {
            int w = getAvailableWidth();
            measure(w, w);
            if (damage != null) damage.add(this);
        }
    }

    /**
     * Called by the screen's refresh, about ten times a second: animations move on here and add
     * what they change to the region.
     */
    public void updateScroll(long currentTime, Region region) {
    }

    protected void resetScroll(Style style) {
    }

    public void onEvent(long time, Region damage) {
        updateScroll(time, damage);
    }

    protected void onShow() {
    }

    protected void onHide() {
    }

    protected boolean handleKeyPressed(int keyCode, int gameAction) {
        return false;
    }

    protected boolean handleKeyReleased(int keyCode, int gameAction) {
        return false;
    }

    protected boolean handleKeyRepeated(int keyCode, int gameAction) {
        return false;
    }

    protected boolean handlePointerPressed(int x, int y) {
        return false;
    }

    protected boolean handlePointerReleased(int x, int y) {
        return false;
    }

    /**
     * The item is pressed: it is drawn again and the key is used.
     */
    protected boolean activate() {
        repaint();
        return true;
    }

    /**
     * The item is released from its pressed state.
     */
    protected void dismiss() {
        repaint();
    }

    protected boolean hitsPopup(int x, int y, Resolver popup) {
        return x >= popup.offsetX && x < popup.offsetX + popup.width
                && y >= popup.offsetY && y < popup.offsetY + popup.height;
    }

    public Form3 getHost() {
        Animatable a = this;
        while (a.owner == null && a.parent != null) {
            a = a.parent;
        }
        return a.owner;
    }

    public int getAvailableWidth() {
        if (parent != null) {
            return parent.width - 2 * parent.padding;
        }
        Form3 host = getHost();
        return host == null ? 0 : host.getWidth() - 2 * padding;
    }

    /**
     * Puts the item in a container.
     */
    public void setParent(Animatable container) {
        this.parent = container;
    }
}
