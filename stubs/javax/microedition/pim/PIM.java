// Stand-in for javax.microedition.pim.PIM, the phone's phone book (JSR 75), with only the members
// that ContactLoader calls. It holds one contact list, "Contacts", read from the text file that
// the system property sendm.contacts names (default stubs/contacts.txt, see that file for the
// format). A file that can not be read makes openPIMList fail.
package javax.microedition.pim;

import java.io.File;

public class PIM {

    public static final int CONTACT_LIST = 1;
    public static final int READ_ONLY = 1;

    private static final String LIST_NAME = "Contacts";
    private static final PIM instance = new PIM();

    public static PIM getInstance() {
        return instance;
    }

    public String[] listPIMLists(int pimListType) {
        if (pimListType != CONTACT_LIST) {
            return new String[0];
        }
        return new String[] { LIST_NAME };
    }

    public ContactList openPIMList(int pimListType, int mode, String name) throws PIMException {
        if (pimListType != CONTACT_LIST || !LIST_NAME.equals(name)) {
            throw new PIMException("no such list: " + name);
        }
        if (mode != READ_ONLY) {
            throw new PIMException("the phone book can only be read");
        }
        return new ContactList(new File(System.getProperty("sendm.contacts", "stubs/contacts.txt")));
    }
}
