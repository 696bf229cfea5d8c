import java.io.IOException;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Image;

/**
 * Multiple-choice list with one item per contact, each shown with its network logo. Every check or
 * uncheck is passed to the handler as the data source's account.
 */
public class SocialNetworkForm extends List implements SelectionListener {

    ContactLoader dataSource;
    private SmsHost listener;
    int mode;
    ListItem current;

    public SocialNetworkForm(ContactLoader dataSource, SmsHost listener, int mode) {
        super("", Choice.MULTIPLE, AppContext.listStyle);
        this.listener = listener;
        this.dataSource = dataSource;
        this.mode = mode;
        populate();
        setSelectionListener(this);
    }

    /**
     * Adds an entry for each contact of the data source that the list does not show yet.
     */
    public void populate() {
        Image facebook = null;
        Image hi5 = null;
        Image friendster = null;
        Image orkut = null;
        Image bebo = null;
        Image myspace = null;

        // one list item per contact, with the logo of its network
        Account[] contacts = this.dataSource.getEntries();
        int len = contacts.length;
        // Logos are read only when there is a contact to add. If one image fails to load, it
        // and any listed after it stay null, and those items get no logo.
        if (len > getItemCount()) {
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

            for (int i=getItemCount(); i<len; i++) {
                Image logo = null;
                // Types 1 to 6 map to the six logos. Any other type gets no logo.
                if (contacts[i].getNetwork() == 1) {
                    logo = facebook;
                }
                else if (contacts[i].getNetwork() == 2) {
                    logo = hi5;
                }
                else if (contacts[i].getNetwork() == 4) {
                    logo = friendster;
                }
                else if (contacts[i].getNetwork() == 3) {
                    logo = orkut;
                }
                else if (contacts[i].getNetwork() == 5) {
                    logo = bebo;
                }
                else if (contacts[i].getNetwork() == 6) {
                    logo = myspace;
                }
                // current holds the new item only while it is added.
                current = new ListItem(i, contacts[i].getName(), logo, Choice.MULTIPLE);
                current.setListener(this);
                addItem(current);
                current = null;
            }
        }
    }

    protected void setSelected(Account[] contacts) {
        // A null array leaves the current selection untouched.
        if (contacts == null) return;
        clear();
        for (Account contact : contacts) {
            // Contacts not found in the data source are skipped by selectContact.
            selectContact(contact, true);
        }
    }

    protected void selectContact(Account contact, boolean selected) {
        if (contact == null) return;
        int index = dataSource.indexOfEntry(contact);
        if (index != -1) {
            setItemSelected(index, selected);
        }
    }

    public void clear() {
        int size = getItemCount();
        if (size > 0) {
            // While the list is active, the first item is also deselected through setItemSelected
            // before the whole selection is cleared.
            if (ScreenManager.isShowing(this)) {
                setItemSelected(0, false);
            }
            // A new boolean array starts all false, so every item is cleared.
            boolean[] states = new boolean[size];
            for (int i=0; i < size; i++) setItemSelected(i, states[i]);
        }
    }

    public void onItemChanged(Animatable item) {
        super.onItemChanged(item);
        if (item instanceof ItemEvent) {
            Animatable source = ((ItemEvent) item).getItem();
            if (source instanceof ListItem) {
                ListItem li = (ListItem) source;
                // Both branches use the contact's index in dataSource, not its position in the
                // list.
                if (li.checked) {
                    listener.addRecipient(dataSource.entryAt(li.getContactIndex()));
                }
                else {
                    listener.removeRecipient(dataSource.entryAt(li.getContactIndex()));
                }
            }
        }
    }
}
