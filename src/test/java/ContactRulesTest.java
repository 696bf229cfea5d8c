/*
 * Checks ContactLoader against contacts set up through TestRms before each test, with a fresh
 * loader every time. The tests cover resolving names from numbers, which tagged numbers are
 * skipped, lookup by name, the order after run, stored contacts keyed by their token, and the
 * available flag when the phone book path cannot be read.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** ContactLoader: name resolution, lookups, skipped numbers and sorting. */
public class ContactRulesTest {

    private ContactLoader book;

    @Before
    public void load() throws Exception {
        TestRms.reset();
        // Bob Carter has three tagged numbers; the home one is skipped, so the four contacts give
        // five entries.
        TestRms.contacts("Zed Young|5550133", "Bob Carter|5550122 mobile|5550123 preferred|5550124 home",
                "alice|+15550111", "dave|5550144");
        book = new ContactLoader();
    }

    @Test
    public void numberResolvesByItsLastSixDigits() {
        // "0015550111" and "+15550111" share their last six digits "550111", so the differing
        // prefixes don't matter.
        assertEquals("alice", book.resolveName("0015550111"));
        assertEquals("Bob Carter", book.resolveName("5550123"));
    }

    @Test
    public void unknownNumberResolvesToItself() {
        assertEquals("5559999", book.resolveName("5559999"));
    }

    @Test
    public void theServiceNumberResolvesToSendm() {
        assertEquals("Sendm", book.resolveName("+16500000"));
    }

    @Test
    public void numbersMarkedOtherThanMobileOrPreferredAreSkipped() {
        assertTrue(book.indexOfKey("5550122") != -1);
        assertTrue(book.indexOfKey("5550123") != -1);
        assertEquals(-1, book.indexOfKey("5550124"));
        assertEquals(5, book.getEntries().length);
    }

    @Test
    public void lookupNumberGivesTheNumberOfAName() {
        assertEquals("5550144", book.lookupNumber("dave"));
    }

    @Test
    public void runSortsCaseInsensitivelyKeepingKeysWithEntries() {
        // run sorts the entries, and the asserts below check that indexOfKey still finds the right
        // entry, so keys must move with their entries.
        book.run();
        Account[] e = book.getEntries();
        String order = "";
        for (int i = 0; i < e.length; i++) order += e[i].getName() + ",";
        // "alice" before "Bob Carter" and "dave" before "Zed Young" show the case is ignored; by
        // char code the upper-case names would come first.
        assertEquals("alice,Bob Carter,Bob Carter,dave,Zed Young,", order);
        assertEquals("Zed Young", book.entryAt(book.indexOfKey("5550133")).getName());
        assertEquals("dave", book.entryAt(book.indexOfKey("5550144")).getName());
    }

    @Test
    public void storedContactsAreAddedWithTheirTokenAsKey() throws Exception {
        Account stored = new Account("remote", "");
        stored.setNetwork(1);
        stored.setToken("T9");
        RecordStoreAccess io = new RecordStoreAccess();
        io.open("contacts");
        // The record is written before the new loader below is built, so the loader reads it while
        // loading.
        io.addRecord(AccountSerializer.toBytes(stored));
        // a closed store opens again
        io.close();
        assertTrue(io.open("contacts"));
        assertEquals(1, io.getRecordCount());
        ContactLoader withStored = new ContactLoader();
        // The stored contact has an empty number and is found by its token "T9".
        assertEquals("remote", withStored.resolveName("T9"));
        assertEquals(1, withStored.getEntries()[withStored.indexOfEntry(stored)].getNetwork());
    }

    @Test
    public void unreadablePhoneBookMakesTheLoaderUnavailable() {
        System.setProperty("sendm.contacts", "/nonexistent/contacts.txt");
        assertFalse(new ContactLoader().available);
    }
}
