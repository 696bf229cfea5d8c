/**
 * A form that displays a sequence of items.
 *
 */

public class Form2 extends Form3 {

    public Form2(String title) {
        this(title, null, null);
    }

    public Form2(String title, Style style) {
        this(title, null, style);
    }

    public Form2(String title, Animatable[] contents, Style style) {
        // The third argument is passed as true here, whereas List passes false to the same
        // constructor.
        super(title, style, true);
        if (contents != null) {
            for (int i = 0; i < contents.length; i++) {
                // Items given to the constructor are added without setting their owner, unlike
                // items added through addItem.
                content.add(contents[i]);
            }
        }
    }

    /**
     * @param item the item to add
     */
    public int addItem(Animatable item) {
        return addItem(item, null);
    }

    public int addItem(Animatable item, Style style) {
        // The item is owned by this form before it is added. Its style is loaded afterwards, and a
        // showing form is refreshed at once.
        item.owner = this;
        content.add(item);
        if (style != null) item.loadStyle(style);
        if (ScreenManager.isShowing(this)) ScreenManager.refresh(this);
        // Returns the new item's index, which is always the last position.
        return content.size() - 1;
    }

    public int addStringWithProperties(String text, Style itemStyle) {
        return addItem(new TextItem(null, text, itemStyle), null);
    }

    public int addString(String text) {
        return addItem(new TextItem(null, text), null);
    }

    public Animatable getItem(int index) {
        return (Animatable) content.get(index);
    }

    protected String getTypeName() {
        return "form";
    }

}
