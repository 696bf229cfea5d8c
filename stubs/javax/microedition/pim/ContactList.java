// Stand-in for javax.microedition.pim.ContactList of the phone's phone book (JSR 75), with only
// the members that ContactLoader calls. It reads its contacts from a text file when opened.
// The file, UTF-8: one contact a line, its name, then its numbers, each after a '|':
//     Bob Carter|5550122|5550123 preferred
// A number may be followed by a space and a mark: "mobile" or "preferred" give it that
// attribute, any other word (e.g. "home") an attribute that is neither. Blank lines and lines
// starting with '#' are skipped.
package javax.microedition.pim;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Vector;

public class ContactList {

    /** The attribute of a number marked with a word other than "mobile" or "preferred". */
    private static final int ATTR_OTHER = 32;

    private final Vector contacts = new Vector();
    private boolean closed = false;

    ContactList(File file) throws PIMException {
        BufferedReader in = null;
        try {
            in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
            String line;
            while ((line = in.readLine()) != null) {
                line = line.trim();
                if (line.length() == 0 || line.startsWith("#")) {
                    continue;
                }
                contacts.addElement(parse(line));
            }
        } catch (IOException e) {
            throw new PIMException("can not read the phone book " + file + ": " + e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
    }

    private static Contact parse(String line) {
        String[] fields = line.split("\\|");
        Vector numbers = new Vector();
        Vector attributes = new Vector();
        for (int i = 1; i < fields.length; i++) {
            String[] words = fields[i].trim().split("\\s+");
            if (words[0].length() == 0) {
                continue;
            }
            int attribute = 0;
            if (words.length > 1) {
                if (words[1].equals("mobile")) {
                    attribute = Contact.ATTR_MOBILE;
                } else if (words[1].equals("preferred")) {
                    attribute = Contact.ATTR_PREFERRED;
                } else {
                    attribute = ATTR_OTHER;
                }
            }
            numbers.addElement(words[0]);
            attributes.addElement(Integer.valueOf(attribute));
        }
        return new Contact(fields[0].trim(), numbers, attributes);
    }

    public boolean isSupportedField(int field) {
        return field == Contact.FORMATTED_NAME || field == Contact.NAME || field == Contact.TEL;
    }

    public Enumeration items() throws PIMException {
        if (closed) {
            throw new PIMException("the list is closed");
        }
        return contacts.elements();
    }

    public void close() throws PIMException {
        if (closed) {
            throw new PIMException("the list is already closed");
        }
        closed = true;
    }
}
