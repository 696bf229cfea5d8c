/*
 * Checks InboxStore's record parsing without the app running. A TestHost carries the incoming
 * protocol string in and a map of numbers to names; each test saves a text or binary record and
 * reads it back as a Message2. The tests cover the subject, recipients and sender taken from the
 * header, short headers that keep only sender and body, the line format used when in is "05", '+'
 * numbers and network addresses in binary records, and firstChar.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;

import org.junit.Before;
import org.junit.Test;

/** InboxStore's text and binary record parsing, its address parsing and firstChar. */
public class InboxRulesTest {

    private TestHost host;
    private InboxStore inbox;

    @Before
    public void open() {
        TestRms.reset();
        // Both protocol strings start as "03"; tests that need the line format set in to "05"
        // before saving.
        host = new TestHost("03", "03");
        // Numbers in this map resolve to these names; other numbers come back named by the number
        // itself, as the '+5550111' recipient below shows.
        host.names.put("5550111", "Alice");
        host.names.put("5550199", "Sam");
        inbox = new InboxStore(host);
    }

    /**
     * Strings become their default-charset bytes and each Integer becomes one byte, since
     * ByteArrayOutputStream.write(int) keeps only the low 8 bits.
     */
    private static byte[] bytes(Object... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Object p : parts) {
            if (p instanceof String) {
                byte[] b = ((String) p).getBytes();
                out.write(b, 0, b.length);
            } else {
                out.write(((Integer) p).intValue());
            }
        }
        return out.toByteArray();
    }

    /**
     * All four fields are compared, so one call checks a whole account.
     */
    private static void assertAccount(String name, String number, int net, String token, Account a) {
        assertEquals(name, a.getName());
        assertEquals(number, a.getNumber());
        assertEquals(net, a.getNetwork());
        assertEquals(token, a.getToken());
    }

    @Test
    public void textRecordGivesSubjectRecipientsAndSender() {
        // The third argument comes back as the body, and the sender is the last address in the
        // list, Sam, not the number passed first.
        int id = inbox.saveText("5550100", "3" + "05" + "2" + "0" + "Hello" + "5550111;fb:TK:05alice;5550199", "date");
        Message2 m = inbox.getMessage(id);
        assertEquals("Hello", m.subject);
        assertEquals("date", m.body);
        assertEquals(2, m.recipients.length);
        assertAccount("Alice", "5550111", 0, "", m.recipients[0]);
        // A network address has an empty number, network 1 for "fb", and its token.
        assertAccount("alice", "", 1, "TK", m.recipients[1]);
        assertAccount("Sam", "5550199", 0, "", m.sender);
        // A newly saved message counts as unread.
        assertEquals(1, inbox.getUnreadCount());
    }

    @Test
    public void textSubjectLengthIsCutToTheHeader() {
        // The subject is cut to the text that is there; with no addresses the sender is the number
        // passed in.
        Message2 m = inbox.getMessage(inbox.saveText("5550100", "3zz00Hi", "d"));
        assertEquals("Hi", m.subject);
        assertEquals("5550100", m.sender.getNumber());
    }

    @Test
    public void textHeaderShorterThan5KeepsOnlySenderAndBody() {
        // The sender's name still comes from the host's name map.
        Message2 m = inbox.getMessage(inbox.saveText("5550199", "3ab", "d"));
        assertEquals("", m.subject);
        assertEquals(0, m.recipients.length);
        assertAccount("Sam", "5550199", 0, "", m.sender);
        assertEquals("d", m.body);
    }

    @Test
    public void protocol05TextRecordReadsLines() {
        host.in = "05";
        // Lines are split at "\n": the subject first, then an empty line, then numbers, the last
        // of which is the sender; the assert reads the recipients in reverse order.
        Message2 m = inbox.getMessage(inbox.saveText("x", "Subj\n\n5550111\n5550122\n5550199", "d"));
        assertEquals("Subj", m.subject);
        assertEquals(2, m.recipients.length);
        assertEquals("5550111 5550122", m.recipients[1].getNumber() + " " + m.recipients[0].getNumber());
        assertEquals("Alice", m.recipients[1].getName());
        assertAccount("Sam", "5550199", 0, "", m.sender);
    }

    @Test
    public void binaryRecordReadsBcdRecipientsWithPlusAndNetworkAddresses() {
        byte[] h = bytes("3", 0, 5, 2, 0, "Hello",
                0x47, 0x55, 0x50, 0x11, 0x1F,           // long form, '+', 7 digits
                0x80 | 13, "fb:TK:05alice");            // short form: a network address
        Message2 m = inbox.getMessage(inbox.saveBinary("5550111", h, "d"));
        assertEquals("Hello", m.subject);
        // A number missing from the name map is named with its own number, '+' included.
        assertAccount("+5550111", "+5550111", 0, "", m.recipients[0]);
        assertAccount("alice", "", 1, "TK", m.recipients[1]);
        assertAccount("Alice", "5550111", 0, "", m.sender);
    }

    @Test
    public void binarySenderHasPlusOnlyWithItsFlag() {
        byte[] plus = bytes("3", 0, 0, 0, 0, 0x47, 0x16, 0x50, 0x19, 0x9F);   // '+' flag, "1650199"
        byte[] none = bytes("3", 0, 0, 0, 0, 0x07, 0x55, 0x50, 0x19, 0x9F);   // no flag, "5550199"
        // Only the flagged sender gets '+'; the unflagged one stays plain and resolves to Sam.
        assertEquals("flagged sender", "+1650199",
                inbox.getMessage(inbox.saveBinary("x", plus, "d")).sender.getNumber());
        assertAccount("Sam", "5550199", 0, "",
                inbox.getMessage(inbox.saveBinary("x", none, "d")).sender);
    }

    @Test
    public void binaryUnicodeSubjectTakesTwoBytesAChar() {
        byte[] h = bytes("3", 0, 2, 1, 1, 0x04, 0x16, 0, "x", 0x03, 0x12, 0x3F);
        Message2 m = inbox.getMessage(inbox.saveBinary("5550100", h, "d"));
        // Two bytes per char give a subject of two chars, and the recipient number is read from
        // the bytes after it.
        assertEquals("\u0416x", m.subject);
        assertEquals("123", m.recipients[0].getNumber());
    }

    @Test
    public void binaryHeaderShorterThan5KeepsOnlySenderAndBody() {
        // The header is too short for its fixed fields, so the subject stays empty and no
        // recipients are read.
        Message2 m = inbox.getMessage(inbox.saveBinary("5550111", bytes("3", 0, 5, 1), "d"));
        assertEquals("", m.subject);
        assertAccount("Alice", "5550111", 0, "", m.sender);
        assertEquals("d", m.body);
    }

    @Test
    public void textAddressesAreSplitAtSemicolons() {
        // The leading "4" is the type char; the addresses after it are split at ';'.
        Account[] a = inbox.parseAddresses("4fb:T1:05alice;h5:T2:03bob");
        assertEquals(2, a.length);
        assertAccount("alice", "", 1, "T1", a[0]);
        assertAccount("bob", "", 2, "T2", a[1]);
    }

    @Test
    public void everyNetworkPrefixTheSenderWritesIsReadBack() {
        // Index i is expected as network i + 1, so the array order must match the network numbers.
        String[] prefix = { "fb", "h5", "or", "fr", "bb", "ms" }; // SmsSender2.sendBody, types 1..6
        for (int i = 0; i < prefix.length; i++) {
            Account[] a = inbox.parseAddresses("4" + prefix[i] + ":T:01x");
            assertEquals(prefix[i] + " is network " + (i + 1), i + 1, a[0].getNetwork());
        }
    }

    @Test
    public void binaryAddressesSkipNumbersAndReadNetworkAddresses() {
        // Number entries are skipped; only the network address is returned, with "or" giving
        // network 3.
        Account[] a = inbox.parseAddresses(bytes("4", 0x03, 0x55, 0x5F, 0x80 | 13, "or:TK:05alice"));
        assertEquals(1, a.length);
        assertAccount("alice", "", 3, "TK", a[0]);
    }

    @Test
    public void firstCharIsTheTypeOfTextAndBinaryBodies() {
        assertEquals('4', inbox.firstChar("4abc"));
        // firstChar accepts both a String and a byte[] body.
        assertEquals('2', inbox.firstChar(new byte[] { '2', 1 }));
    }

    @Test
    public void firstCharIsBlankOnProtocol05() {
        host.in = "05";
        // Once in is "05", firstChar gives a blank whatever the body starts with.
        assertEquals(' ', inbox.firstChar("4abc"));
    }
}
