/*
 * A list whose rows each carry an int value, kept in itemValues at the same index as the row.
 * Commands depend on menuType: some are added by the constructor and by rebuild, and type-specific
 * ones are added when insertItem brings the item count to 1. Labels over 40 characters are cut to
 * 40 plus "..." (43 in all).
 */
import javax.microedition.lcdui.Image;

public class ValuedList
extends List
{    
    /**
     * Holds Integer values parallel to the list rows; each insert and remove must touch both so
     * indexes stay matched.
     */
    private ObjectList itemValues;

    // Currently selected item:
    private int selectedIndex = -1;

    // Item type:
    private int menuType;

    /**
     * Only menuType 3 and 6 get an extra command here; rebuild also handles 9.
     */
    public ValuedList(int listType, int menuType, String title, String emptyText) {
        super(title, listType, AppContext.listStyle);
        itemValues = new ObjectList();
        this.menuType = menuType;
        this.addCommand(Commands.backCommand);
        if(this.menuType == 3) {
            this.addCommand(Commands.createCommand);
        }
        if(this.menuType == 6) {
            this.addCommand(Commands.createNewCommand);
        }
    }
    
    // An empty list gets its first item appended, otherwise new items go to the top
    public int appendItem(String label, Image img, int value) {
        if (this.getItemCount() == 0) {
            // insertItem appends at the end and returns that index; the branch below puts the row
            // and its value at index 0 and returns 0.
            return insertItem(label, img, value);
        }
        else {
            if(label.length() > 40) {
                // Cut it:
                label = label.substring(0, 40) + "...";
            }
            insertItem(0, label, img, AppContext.itemStyle);
            itemValues.insert(0, new Integer(value));
            return 0;
        }
    }
    
    public int insertItem(String label, Image img, int value) {
        if(label.length() > 40) {
            // Cut it:
            label = label.substring(0, 40) + "...";
        }
        // This call is the list's own appendItem with a style argument, not the int-valued method
        // above, and it returns the new row's index.
        int index = appendItem(label, img, AppContext.itemStyle);
        itemValues.insert(index, new Integer(value));
        
        // Set the commands necessary:
        if (getItemCount() == 1) {
            this.addTypeCommands();
        }
        return index;
    }

    /**
     * The row and its value are replaced in place, so the index must already exist.
     */
    public void replaceItem(int newValue, int index, String newLabel, Image img) {
        itemValues.set(index, new Integer(newValue));
        // Set a restricted length for the menu items:
        if(newLabel.length() > 40) {
            // Cut it:
            newLabel = newLabel.substring(0, 40) + "...";
        }

        // Now set the item in the menu:
        this.setItemText(index, newLabel, img);
    }

    public int getItemValue(int index) {
        return (Integer) itemValues.get(index);
    }

    /**
     * When only one row is left, the whole list is rebuilt whatever the value. Otherwise the row
     * is removed only if its stored value equals value.
     */
    public void removeItemWithValue(int index, int value) {
        if (this.getItemCount() == 1) {
            rebuild();
        }
        else if (getItemValue(index) == value) {
            itemValues.removeAt(index);
            this.removeItem(index);
        }
    }
    
    /**
     * Clears values, rows and commands, then adds back the base commands for menuType 3, 9 or 6.
     * The stored selection becomes 0, not the constructor's -1.
     */
    public void rebuild() {
        // Reset Itemvalues:
        this.itemValues.clear();
        // Now clear list:
        this.clearItems();
        // .. the back-command:
        this.clearCommands();
        this.addCommand(Commands.backCommand);
        if (menuType == 3) {
            this.addCommand(Commands.createCommand);
        }
        else if (menuType == 9) {
            this.addCommand(Commands.contactsCommand);
            this.addCommand(Commands.selectGroupCommand);
            this.addCommand(Commands.enterNumberCommand);
        }
        else if (menuType == 6) {
            this.addCommand(Commands.createNewCommand);
        }
        selectedIndex = 0;
    }
    
    /**
     * Only the displayed rows are cleared here; itemValues and the commands are left as they are.
     */
    public void refresh() {
        // ..now clear list:
        this.clearItems();
    }
    
    /**
     * The index is kept here too, so getStoredSelectedIndex can return it without asking the list.
     */
    public void setSelectedIndex(int index) {
        // Store the selected index ourself:
        this.selectedIndex = index;
        // Select the item and scroll list to it:
        this.setItemSelected(index, true);
        this.scrollToItem(index);
    }
    
    public int getStoredSelectedIndex() {
        return selectedIndex;
    }
    
    private void addTypeCommands() {
        // This method adds the Type specific commands //
        if (this.menuType == 1) {
            this.addCommand(Commands.forwardCommand);
            this.addCommand(Commands.replyAllCommand);
            this.addCommand(Commands.replySenderCommand);
            this.addCommand(Commands.replySomeCommand);
            this.addCommand(Commands.deleteCommand);
            this.addCommand(Commands.deleteAllCommand);
            this.addCommand(Commands.saveAsGroupCommand);
        }
        else if(this.menuType == 4) {
            this.addCommand(Commands.forwardCommand);
            this.addCommand(Commands.resendCommand);
            this.addCommand(Commands.deleteCommand);
            this.addCommand(Commands.deleteAllCommand);
            this.addCommand(Commands.saveAsGroupCommand);
            this.addCommand(Commands.replyAllCommand);
        }
        else if(this.menuType == 2) {
            this.addCommand(Commands.resendCommand);
            this.addCommand(Commands.deleteCommand);
            this.addCommand(Commands.deleteAllCommand);
        }
        else if(this.menuType == 5) {
            this.addCommand(Commands.deleteCommand);
            this.addCommand(Commands.deleteAllCommand);
        }
        else if(this.menuType == 6) {
            this.addCommand(Commands.deleteCommand);
            this.addCommand(Commands.deleteAllCommand);
            this.addCommand(Commands.editCommand);
            this.setSelectCommand(Commands.useCommand);
        }
    }

    /**
     * Returns the first row whose text equals needle exactly, or -1. A null needle throws
     * NullPointerException.
     */
    public int indexOf(String needle) {
        int count = this.getItemCount();
        for(int i = 0; i < count; i++) {
            if(needle.equals(this.getItem(i).getText()))
                return i;
        }
        return -1;
    }

    public int lastIndex() {
        return this.getItemCount() - 1;
    }

    /**
     * Needs at least one row; on an empty list the index is -1.
     */
    public int lastValue() {
        return this.getItemValue(this.getItemCount() - 1);
    }

    
}
