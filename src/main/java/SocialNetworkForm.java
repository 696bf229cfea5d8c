import java.io.IOException;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

/**
 * Multiple-choice list with one item per contact, each shown with its network logo. Every check or
 * uncheck is passed to the handler as a data-source index.
 */
public class SocialNetworkForm extends ListBase implements SelectionListener {

    ItemModel dataSource;
    private MessageHandler listener;
    int mode;
    ListItem current;

    public SocialNetworkForm(ItemModel dataSource, MessageHandler l, int mode) {
        super("", Choice.MULTIPLE, DisplayUtil.Y);
        this.listener = l;
        this.dataSource = dataSource;
        this.mode = mode;

        Image facebook = null;
        Image hi5 = null;
        Image friendster = null;
        Image orkut = null;
        Image bebo = null;
        Image myspace = null;

        // one list item per contact, with the logo of its network
        Contact[] contacts = this.dataSource.getContacts();
        int len = contacts.length;
        // Logos are read only when there is at least one contact. If one image fails to load, it
        // and any listed after it stay null, and those items get no logo.
        if (len > 0) {
            try {
                facebook = Image.createImage("/facebook.jpg");
                hi5 = Image.createImage("/hi5.jpg");
                friendster = Image.createImage("/friendster.jpg");
                orkut = Image.createImage("/orkut.jpg");
                bebo = Image.createImage("/bebo.jpg");
                myspace = Image.createImage("/myspace.jpg");
            }
            catch (IOException e) {
                e.printStackTrace();
            }

            for (int i=0; i<len; i++) {
                Image logo = null;
                // Types 1 to 6 map to the six logos. Any other type gets no logo.
                if (contacts[i].getType() == 1) {
                    logo = facebook;
                }
                else if (contacts[i].getType() == 2) {
                    logo = hi5;
                }
                else if (contacts[i].getType() == 4) {
                    logo = friendster;
                }
                else if (contacts[i].getType() == 3) {
                    logo = orkut;
                }
                else if (contacts[i].getType() == 5) {
                    logo = bebo;
                }
                else if (contacts[i].getType() == 6) {
                    logo = myspace;
                }
                // current holds the new item only while onItemChanged runs for it.
                current = new ListItem(i, contacts[i].getName(), logo, 2);
                current.setListener(this);
                onItemChanged(current);
                current = null;
            }
        }
        setSelectionListener(this);
    }

    protected void replaceContacts(Contact[] contacts) {
        // A null array leaves the current selection untouched.
        if (contacts == null) return;
        resetSelection();
        for (Contact contact : contacts) {
            // Contacts not found in the data source are skipped by selectContact.
            selectContact(contact, true);
        }
    }

    protected void selectContact(Contact contact, boolean b) {
        if (contact == null) return;
        int index = dataSource.indexOf(contact);
        if (index != -1) {
            setItemSelected(index, b);
        }
    }

    public void resetSelection() {
        int size = size();
        if (size > 0) {
            // While the list is active, the first item is also deselected through setSelected
            // before the whole selection is cleared.
            if (ListHelper.isActive((Displayable) this)) {
                setSelected(0, false);
            }
            header.setText((String) null);
            // A new boolean array starts all false, so setSelection clears every item.
            boolean[] bss = new boolean[size];
            for (int i=1; i < size; i++) {
                bss[i] = false;
            }
            setSelection(bss);
        }
    }

    public void onItemChanged(Item item) {
        super.onItemChanged(item);
        if (item instanceof ItemEvent) {
            Item source = ((ItemEvent) item).getItem();
            if (source instanceof ListItem) {
                ListItem li = (ListItem) source;
                // Both branches use the contact's index in dataSource, not its position in the
                // list.
                if (li.checked) {
                    listener.select(dataSource.indexOf(li.getContact()));
                }
                else {
                    listener.deselect(dataSource.indexOf(li.getContact()));
                }
            }
        }
    }
}
