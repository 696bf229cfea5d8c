/*
 * A list screen of ListItem rows held in a ListModel that also serves as the form's content. The
 * list type decides how selection works. IMPLICIT lists carry a default command that is added when
 * the first item arrives and removed when the list empties, while other types set or reset the
 * model's selection instead. When style property 37 turns on titleFollowsSelection, item marks are
 * cleared and the screen title tracks the focused or selected item's text.
 */
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

public class List extends Form3 {
    /**
     * The default command for IMPLICIT lists; setSelectCommand or removeCommand can replace or
     * clear it.
     */
    public final static Command selectCommand = new Command("Select", Command.ITEM, 3);
    private Command defaultCommand = selectCommand;
    protected int listType;
    protected ListModel itemList;
    /**
     * When set, the title shows the current item's text.
     */
    private boolean titleFollowsSelection;
            
    public List(String title, int listType, Style style) {
        this(title, listType, new String[0], new Image[0], style);
    }

    public List(String title, int listType, String[] stringElements, Image[] imageElements, Style style) {
        this(title, listType, ListModel.createItems(stringElements, imageElements, listType, style), style);
    }

    public List(String title, int listType, ListItem[] content, Style style) {
        super(title, style, false);
        // Only EXCLUSIVE, MULTIPLE and IMPLICIT are accepted. Any other value throws
        // IllegalArgumentException.
        if (listType != Choice.EXCLUSIVE && listType != Choice.MULTIPLE && listType != Choice.IMPLICIT) {
            throw new IllegalArgumentException();
        }
        this.listType = listType;
        // The model is marked fixed, active and owned by this list, and serves both as itemList
        // and as the form content.
        this.itemList = new ListModel(null, this.listType, content, style, true);
        this.itemList.fixed = true;
        this.itemList.owner = this;
        this.itemList.active = true;
        this.content = this.itemList;
    }

    public int getItemCount() {
        return content.size();
    }

    public String getItemText(int index) {
        return getItem(index).getText();
    }

    public Image getItemImage(int index) {
        return getItem(index).getImage();
    }

    public ListItem getItem(int index) {
        return (ListItem) itemList.get(index);
    }

    public int appendItem(String text, Image image, Style style) {
        return addItem(new ListItem(text, image, listType, style));
    }

    public int addItem(ListItem item) {
        if (this.titleFollowsSelection) {
            item.setMarked(false);
            // Only the first item sets the title here; later titles follow selection changes in
            // handleKeyPressed and setItemContent.
            if (itemList.size() == 0) {
                setTitle(item.getText());
            }
        }
        int index = itemList.add(item);
        // On the first item, an IMPLICIT list gains its default command, and other types set the
        // initial selection.
        if (index == 0) {
            if (listType == Choice.IMPLICIT && defaultCommand != null) {
                addCommand(defaultCommand);
            } else {
                // Other list types point the initial selection at the model's start index.
                updateSelection(itemList.startIndex, itemList);
            }
        }
        return index;
    }

    public void insertItem(int index, String text, Image image, Style style) {
        itemList.insert(index, new ListItem(text, image, listType, style));
    }

    public void setItem(int index, ListItem item) {
        itemList.set(index, item);
    }

    public void setItemText(int index, String text, Image image) {
        setItemContent(index, text, image, null);
    }

    public void setItemContent(int index, String text, Image image, Style style) {
        itemList.setItemContent(index, text, image, style);

        if (this.titleFollowsSelection) {
            if (index == itemList.getFocusIndex()) setTitle(text);
        }
    }

    public void removeItem(int index) {
        itemList.remove(index);
        // When the list becomes empty, the default command leaves the menu, or for other types the
        // selection state is reset.
        if (itemList.size() == 0) {
            if (listType == Choice.IMPLICIT && defaultCommand != null) {
                super.removeCommand(defaultCommand);
            } else {
                resetContent(itemList);
            }
        }
    }

    public void clearItems() {
        itemList.clear();
        if (listType == Choice.IMPLICIT && defaultCommand != null) {
            super.removeCommand(defaultCommand);
        } else {
            resetContent(itemList);
        }
    }

    public int getSelectedIndex() {
        return itemList.getSelectedIndex();
    }

    public void setItemSelected(int index, boolean selected) {
        itemList.setSelected(index, selected);
    }

    /**
     * An enabled entry is active; the entry is painted again.
     */
    public void setItemEnabled(int index, boolean enabled) {
        ListItem item = getItem(index);
        item.active = enabled;
        item.invalidate();
    }

    public void removeCommand(Command command) {
        if (command == defaultCommand) {
            // Clearing the field stops addItem from adding the command back after the list empties
            // and refills.
            defaultCommand = null;
        }
        super.removeCommand(command);
    }

    public void setSelectCommand(Command command) {
        if (this.listType == Choice.IMPLICIT) {
            if (defaultCommand != null) {
                super.removeCommand(defaultCommand);
            }
            defaultCommand = command;
            // The command is shown only while items exist. The model is told the new default even
            // when it is null.
            if (itemList.size() > 0 && command != null) {
                addCommand(command);
            }
            itemList.setDefault(command);
        }
    }

    protected String getTypeName() {
        return "list";
    }

    public void applyProperties(Style style) {
        super.applyProperties(style);

        // Boolean style property 37 switches title tracking. When it is switched on, all marks are
        // cleared and the title becomes the focused item's text, or the first item's text when
        // nothing has focus.
        Boolean b = style.getBoolean(37);
        if (b != null) {
            titleFollowsSelection = b.booleanValue();
            if (this.titleFollowsSelection) {
                // initial setup
                Animatable[] items = this.itemList.toArray();
                for (int i = 0; i < items.length; i++) {
                    ((ListItem) items[i]).setMarked(false);
                }
                if (itemList.getFocusIndex() != -1) {
                    setTitle(((ListItem) items[itemList.getFocusIndex()]).getText());
                } else if (items.length > 0) {
                    setTitle(((ListItem) items[0]).getText());
                }
            }
        }
    }

    protected boolean handleKeyPressed(int keyCode, int gameAction) {
        // Keys go only to the item model. After a handled key, the title follows the selected
        // item.
        boolean handled = itemList.handleKeyPressed(keyCode, gameAction);
        if (handled && titleFollowsSelection) {
            int selected = itemList.getSelectedIndex();
            if (selected != -1) setTitle(getItemText(selected));
        }
        return handled;
    }
}
