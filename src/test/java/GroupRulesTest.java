/*
 * Checks how GroupStore reconciles stored groups with a two-contact phone book when it is built.
 * Each test stores a group through RecordStoreAccess, builds a GroupStore, and reads the record
 * back as a Page. Members are matched by number or by name, unmatched named members are dropped,
 * and a group left empty is gone. containsGroup and the label order of compare are checked as
 * well.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** GroupStore: reconciliation with the phone book on opening, containsGroup and compare. */
public class GroupRulesTest {

    private ContactLoader book;

    @Before
    public void load() throws Exception {
        TestRms.reset();
        TestRms.contacts("Alice Brown|5550111", "dave|5550144");
        book = new ContactLoader();
    }

    /**
     * pageCount is set from the member array, so the count and the array always agree.
     */
    private static Page page(String label, Account... members) {
        Page p = new Page();
        p.label = label;
        p.pageCount = members.length;
        p.pages = members;
        return p;
    }

    /** Stores the group, then opens a GroupStore over it and gives the group as reconciled. */
    private Page reconcile(Page group) {
        RecordStoreAccess io = new RecordStoreAccess();
        io.open("Groups");
        int id = io.addItem(group);
        // The store is built after the record is added, so reconciliation runs on it; a null
        // record means the store removed the group.
        GroupStore store = new GroupStore(book);
        byte[] record = store.getRecord(id);
        if (record == null) return null;
        Page p = new Page();
        p.deserialize(record);
        return p;
    }

    private static String members(Page p) {
        String s = "";
        // Members are written as "name=number;" so one string assert checks both fields and their
        // order.
        for (int i = 0; i < p.pageCount; i++) s += p.pages[i].getName() + "=" + p.pages[i].getNumber() + ";";
        return s;
    }

    @Test
    public void renamedContactIsUpdatedByNumber() {
        // "0015550111" matches Alice Brown's "5550111", so the name is updated while the stored
        // number is kept as it was.
        Page p = reconcile(page("Friends", new Account("Old Alice", "0015550111")));
        assertEquals("Alice Brown=0015550111;", members(p));
        assertEquals("Friends", p.label);
    }

    @Test
    public void contactFoundByNameGetsItsCurrentNumber() {
        assertEquals("dave=5550144;", members(reconcile(page("F", new Account("dave", "5550000")))));
    }

    @Test
    public void unknownMemberIsDroppedAndNumberOnlyMemberKept() {
        // Ghost matches neither a number nor a name and goes; the member named by its own number
        // stays.
        Page p = reconcile(page("F", new Account("Ghost", "5559999"), new Account("5550177", "5550177")));
        assertEquals("5550177=5550177;", members(p));
    }

    @Test
    public void groupLeftEmptyIsDeleted() {
        assertNull(reconcile(page("Gone", new Account("Ghost", "5559999"))));
    }

    @Test
    public void containsGroupMatchesLabels() {
        // reconcile leaves the group stored, so the new store below finds it.
        reconcile(page("Friends", new Account("dave", "5550144")));
        GroupStore store = new GroupStore(book);
        assertTrue(store.containsGroup("Friends"));
        assertFalse(store.containsGroup("Family"));
        // A null label gives false rather than an exception.
        assertFalse(store.containsGroup(null));
    }

    @Test
    public void compareOrdersByLabel() {
        GroupStore store = new GroupStore(book);
        byte[] a = page("Alpha").serialize();
        byte[] b = page("Beta").serialize();
        // compare reads the labels from the serialized bytes and gives exactly -1, 0 or 1 here:
        // "Alpha" sorts before "Beta".
        assertEquals(-1, store.compare(a, b));
        assertEquals(1, store.compare(b, a));
        assertEquals(0, store.compare(a, page("Alpha").serialize()));
    }
}
