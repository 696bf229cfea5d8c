/*
 * A list screen with a search field whose text narrows the visible rows. The full set of items is
 * kept in a private list. Each change to that list or to the search text rebuilds the on-screen
 * list model from the items that match. Key events go first to the search field, except soft keys,
 * and fall through to the list when the field does not consume them. Layout takes the list's
 * height from the parent, carves out the search field's height, and places the field above or
 * below the rows according to mode.
 */
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

/**
 * A graphical list with built-in search functionality. This class provides the functionality
 * of a regular List while adding an input field for real-time filtering of items.
 *
 */
public class FilteredList extends List implements Filterable {
    /**
     * mode 0 puts the search field above the rows, and any other value puts it below. It is set
     * from style property 243 in applyProperties.
     */
    protected int mode = 1;
    /**
     * matchMode 0 matches items whose text starts with the filter. Any other value matches the
     * filter anywhere in the text.
     */
    protected int matchMode = 0;
    protected final NumberField searchField = new NumberField(null, "", 30, TextField.ANY);
    /**
     * The full, unfiltered items. content only holds the rows that passed the last filter, so
     * indexes given to this class's item methods refer to items, not to visible rows.
     */
    private final ObjectList items;
    /**
     * The text last used for filtering. Mutators reset it to null so that the next filterItems
     * call rebuilds the rows even when the search text is unchanged.
     */
    private String lastFilter;
    /**
     * The search field's height at the last layout, used to detect when typing changes that
     * height.
     */
    private int searchHeight;

    /**
     * Construct a new empty FilteredList.
     * @param title the title of the list
     * @param listType must be EXCLUSIVE, MULTIPLE or IMPLICIT
     * @param style the style for the list
     */
    public FilteredList(String title, int listType, Style style) {
        this(title, listType, (ListItem[]) null, style);
    }

    public FilteredList(String title, int listType, ListItem[] content, Style style) {
        super(title, listType, content, style);
        // The field's owner and the filter listener are set up here, so edits to the field call
        // back into filterItems.
        searchField.owner = this;
        setFilterListener(this);
        items = new ObjectList();
    }

    protected boolean handleKeyPressed(int keyCode, int gameAction) {
        boolean handled = false;
        if (!isSoftKey(keyCode, gameAction)) {
            handled = searchField.handleKeyPressed(keyCode, gameAction);
            // If the key changed the field's height, for example when text wraps to a second line,
            // the bounds are laid out again so the rows and the field do not overlap.
            if (handled && searchField.measureHeight(width, width) != searchHeight) {
                layoutBounds(0, 0, viewWidth, viewHeight);
            }
        }
        if (!handled) handled = super.handleKeyPressed(keyCode, gameAction);
        return handled;
    }

    protected boolean handleKeyReleased(int keyCode, int gameAction) {
        boolean handled = false;
        if (!isSoftKey(keyCode, gameAction)) handled = searchField.handleKeyReleased(keyCode, gameAction);
        if (!handled) handled = super.handleKeyReleased(keyCode, gameAction);
        return handled;
    }

    protected boolean handleKeyRepeated(int keyCode, int gameAction) {
        boolean handled = false;
        if (!isSoftKey(keyCode, gameAction)) handled = searchField.handleKeyRepeated(keyCode, gameAction);
        if (!handled) handled = super.handleKeyRepeated(keyCode, gameAction);
        return handled;
    }

    public void onEvent(long time, Region damage) {
        super.onEvent(time, damage);
        searchField.onEvent(time, damage);
    }

    protected void updateLayout(ObjectList damage, Animatable source) {
        // Only one of the two is relaid here, depending on what changed. A change elsewhere relays
        // the search field, and a change in the field relays the rows. The parent then does its
        // own layout.
        if (source != searchField) searchField.updateLayout(damage);
        else content.updateLayout(damage);
        super.updateLayout(damage, source);
    }

    protected void layoutBounds(int offsetX, int offsetY, int maxWidth, int maxHeight) {
        super.layoutBounds(offsetX, offsetY, maxWidth, maxHeight);
        // Example: if the parent leaves listHeight at 200 and the field measures 30, the rows get
        // 170. In mode 0 the field sits at listY and the rows start 30 lower; otherwise the field
        // sits at listY + 170.
        searchHeight = searchField.measureHeight(width, width);
        listHeight -= searchHeight;
        content.setHeight(listHeight);
        // mode 0 places the search field above the list, otherwise below it
        if (mode == 0) {
            searchField.offsetY = listY;
            listY += searchHeight;
        }
        else searchField.offsetY = listY + listHeight;
    }

    public void showNotify() {
        // An inactive field is laid out at its available width before showing, so its height is
        // known. The filter is then applied so the rows reflect the current text.
        if (!searchField.active) {
            searchField.setActive(false);
            searchField.layout(searchField.getAvailableWidth(), 0);
        }
        filterItems(searchField);
        super.showNotify();
    }

    public Animatable getSearchField() {
        return searchField;
    }

    protected void paint(Graphics g) {
        // The field is painted at its own offsetY, set in layoutBounds, before the rows are
        // painted.
        searchField.paint(left, searchField.offsetY, left, left + width, g);
        super.paint(g);
    }

    public int addItem(ListItem item) {
        // For a MULTIPLE list each item is initialised with its own selected state and owned by
        // itemList, even though it is stored in items.
        if (listType == Choice.MULTIPLE) {
            itemList.initItem(item, item.selected);
            item.setParent(itemList);
        }
        items.add(item);
        lastFilter = null;
        // Rows are rebuilt only while the screen is showing; otherwise showNotify applies the
        // filter later.
        if (ScreenManager.isShowing(this)) filterItems(searchField);
        // The returned index is the position in items, not among the visible rows.
        return items.size() - 1;
    }

    public void removeItem(int index) {
        items.remove(index);
        lastFilter = null;
        if (ScreenManager.isShowing(this)) filterItems(searchField);
    }

    public void clearItems() {
        items.clear();
        lastFilter = null;
        if (ScreenManager.isShowing(this)) filterItems(searchField);
    }

    public ListItem getItem(int index) {
        return (ListItem) items.get(index);
    }

    public int getSelectedIndex() {
        // For an IMPLICIT list on screen, the focused visible row decides, mapped back to its
        // position in items.
        if (listType == Choice.IMPLICIT && ScreenManager.isShowing(this)) {
            // content holds only the filtered rows, so the focused object is looked up in items.
            // This keeps the result in the same numbering as the other item methods.
            Animatable a = content.getFocused();
            if (a != null) return items.indexOf(a);
        }
        Object[] objects = items.toArray();
        for (int i = 0; i < objects.length; i++) {
            Object o = objects[i];
            // The scan stops at the first null entry of the array.
            if (o == null) break;
            if (((ListItem) o).selected) return i;
        }
        return -1;
    }

    public void setItem(int index, ListItem item) {
        items.set(index, item);
        lastFilter = null;
        if (ScreenManager.isShowing(this)) filterItems(searchField);
    }

    public void setItemContent(int index, String text, Image image, Style style) {
        ListItem item = getItem(index);
        item.setText(text);
        if (image != null) item.setImage(image);
        if (style != null) item.loadStyle(style);
        lastFilter = null;
        if (ScreenManager.isShowing(this)) filterItems(searchField);
    }

    /**
     * Entry i of states applies to item i of items. In a MULTIPLE list each item also gets the
     * checked or unchecked image and style.
     */
    public void setSelectedStates(boolean[] states) {
        for (int i = 0; i < states.length; i++) {
            boolean state = states[i];
            ListItem item = (ListItem) items.get(i);
            item.setSelected(state);
            if (listType == Choice.MULTIPLE) {
                if (state) {
                    item.setImage(ListModel.checkedImage);
                    item.loadStyle(ListModel.checkedStyle);
                }
                else {
                    item.setImage(ListModel.uncheckedImage);
                    item.loadStyle(ListModel.uncheckedStyle);
                }
            }
        }
        if (ScreenManager.isShowing(this)) filterItems(searchField);
    }

    public void setItemSelected(int index, boolean selected) {
        if (listType == Choice.MULTIPLE) {
            ListItem item = (ListItem) items.get(index);
            item.setSelected(selected);
            if (selected) {
                item.setImage(ListModel.checkedImage);
                item.loadStyle(ListModel.checkedStyle);
            } else {
                item.setImage(ListModel.uncheckedImage);
                item.loadStyle(ListModel.uncheckedStyle);
            }
        }
        else if (selected) {
            // Outside a MULTIPLE list only one item stays selected, so the previous selection is
            // cleared first.
            int selection = getSelectedIndex();
            if (selection != -1) ((ListItem) items.get(selection)).setSelected(false);
            ((ListItem) items.get(index)).setSelected(true);
        }
        else return;

        // Unselecting in a non-MULTIPLE list has already returned above without changes. While
        // showing, an IMPLICIT list also moves focus to the item, and the rows are refiltered.
        if (ScreenManager.isShowing(this)) {
            if (listType == Choice.IMPLICIT) setSelectedIndex(index);
            filterItems(searchField);
        }
    }

    public void selectItem(int index, boolean showPopup) {
        Animatable a = null;
        if (index != -1) a = (Animatable) items.get(index);

        updateSelection(index, a, showPopup);
    }

    public void updateSelection(int index, Animatable a, boolean showPopup) {
        // When only an index is given, a is resolved from items. Focus then moves to a's position
        // among the visible rows, not to index. With neither an index nor an item, focus is
        // cleared.
        if (index != -1 && a == null) a = (Animatable) items.get(index);
        if (a != null) {
            index = content.indexOf(a);
            content.setFocusIndex(index);// show selection
        }
        else content.setFocusIndex(-1);
    }

    public int getItemCount() {
        return items.size();
    }

    protected boolean handleCommand(Command c) {
        // The search field gets the first chance at a command.
        if (searchField.handleCommand(c)) return true;
        else return super.handleCommand(c);
    }

    protected boolean matchesFilter(String filter, ListItem item, boolean exclusive) {
        // With exclusive set, selected items always pass, so a filter never hides the selected entry.
        // The caller passes filter already lowercased.
        if (exclusive && item.selected) return true;
        // Example: the filter "an" matches "Anna" in both modes, but matches "Joanna" only when
        // matchMode is not 0.
        if (matchMode == 0) {
            return item.getText().toLowerCase().startsWith(filter);
        }
        else {
            return item.getText().toLowerCase().indexOf(filter) != -1;
        }
    }

    public void filterItems(Animatable source) {
        // Only changes coming from the search field trigger filtering.
        if (source != searchField) return;

        String filter = searchField.getText();
        // This compares references, so filtering is skipped only when getText returns the very
        // String object stored last time. Mutators set lastFilter to null to force a rebuild.
        if (filter == lastFilter) return;
        lastFilter = filter;

        Object[] input = items.toArray();
        ObjectList l = new ObjectList(input.length);
        int index = -1;
        // The focused row is remembered so that focus can be restored after the rows are replaced.
        Animatable selection = content.focused;
        boolean exclusive = (listType == Choice.EXCLUSIVE);

        if (filter.length() != 0) {
            filter = filter.toLowerCase();
            for (int i = 0; i < input.length; i++) {
                Object o = input[i];
                if (o == null) break;
                else {
                    ListItem li = (ListItem) o;
                    if (matchesFilter(filter, li, exclusive)) {
                        l.add(li);
                        // index records the match's position in items, while selection holds the
                        // object itself.
                        if (li == selection) index = i;
                    }
                }
            }
        } else {
            // An empty filter shows every item, and the selected item, if there is one, takes the
            // focus.
            l.addAll(items);
            index = getSelectedIndex();
            if (index != -1 && selection == null) selection = (Animatable) items.get(index);
        }

        content.setItems(l);
        // When the previously focused item is not among the matches, focus goes to the first
        // visible row. With no rows at all, no selection update is made.
        if (index != -1) super.updateSelection(index, selection, false);
        else if (l.size() > 0) super.updateSelection(0, (Animatable) l.get(0), false);
        // For an EXCLUSIVE list the selected item's row is marked again in the newly set content.
        if (exclusive && getSelectedIndex() != -1) {
          ((ListModel) content).setSelected(l.indexOf(items.get(getSelectedIndex())), true);
        }
        searchField.refresh();
    }

    public void applyProperties(Style style) {
        super.applyProperties(style);
        // Style property 243, when set, overrides mode, and property 244 supplies a text style for
        // the search field.
        Integer i = style.getInt(243);
        if (i != null) mode = i.intValue();
        Style s = (Style) style.getObject(244);
        if (s != null) {
            searchField.textStyle = s;
            searchField.applyStyle(s, 0);
        }
    }

    protected String getTypeName() {
        return "filteredlist";
    }

}
