// Stand-in for javax.microedition.pim.Contact of the phone's phone book (JSR 75), with only the
// members that ContactLoader calls: one contact of the contacts file (see ContactList.java), a
// name (FORMATTED_NAME, or NAME split into given and family name at the first space) and its
// numbers (TEL) with their attributes.
package javax.microedition.pim;

import java.util.Vector;

public class Contact {

    public static final int FORMATTED_NAME = 105;
    public static final int NAME = 106;
    public static final int TEL = 115;

    public static final int NAME_FAMILY = 0;
    public static final int NAME_GIVEN = 1;

    public static final int ATTR_MOBILE = 16;
    public static final int ATTR_PREFERRED = 128;

    /** NAME arrays have five elements: family, given, other, prefix, suffix. */
    private static final int NAME_SIZE = 5;

    private final String name;
    private final Vector numbers;
    private final Vector attributes;

    Contact(String name, Vector numbers, Vector attributes) {
        this.name = name;
        this.numbers = numbers;
        this.attributes = attributes;
    }

    public int countValues(int field) {
        if (field == FORMATTED_NAME || field == NAME) {
            return name.length() > 0 ? 1 : 0;
        }
        if (field == TEL) {
            return numbers.size();
        }
        throw new IllegalArgumentException("unsupported field " + field);
    }

    public String getString(int field, int index) {
        if (field == FORMATTED_NAME) {
            checkName(index);
            return name;
        }
        if (field == TEL) {
            return (String) numbers.elementAt(index);
        }
        throw new IllegalArgumentException("not a string field: " + field);
    }

    public String[] getStringArray(int field, int index) {
        if (field != NAME) {
            throw new IllegalArgumentException("not a string array field: " + field);
        }
        checkName(index);
        String[] parts = new String[NAME_SIZE];
        int space = name.indexOf(' ');
        if (space < 0) {
            parts[NAME_GIVEN] = name;
        } else {
            parts[NAME_GIVEN] = name.substring(0, space);
            parts[NAME_FAMILY] = name.substring(space + 1).trim();
        }
        return parts;
    }

    public int getAttributes(int field, int index) {
        if (field == TEL) {
            return ((Integer) attributes.elementAt(index)).intValue();
        }
        if (field == FORMATTED_NAME || field == NAME) {
            checkName(index);
            return 0;
        }
        throw new IllegalArgumentException("unsupported field " + field);
    }

    private void checkName(int index) {
        if (index != 0 || name.length() == 0) {
            throw new IndexOutOfBoundsException("no value " + index);
        }
    }
}
