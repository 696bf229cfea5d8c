/*
 * Round-trips records through their byte forms and compares every field. AccountSerializer
 * converts Accounts to bytes and back. Message2 and Page serialize and deserialize into fresh
 * instances, embedding Accounts for sender, recipients and members.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The record bytes of AccountSerializer, Message2 and Page read back as written. */
public class SerializationRulesTest {

    /**
     * Builds an Account whose network type and token are set alongside name and number.
     */
    private static Account account(int net, String name, String number, String token) {
        Account a = new Account(name, number);
        a.setNetwork(net);
        a.setToken(token);
        return a;
    }

    /**
     * Joins network, name, number and token with "|", so any lost or changed field shows up in a
     * single string comparison.
     */
    private static String all(Account a) {
        return a.getNetwork() + "|" + a.getName() + "|" + a.getNumber() + "|" + a.getToken();
    }

    @Test
    public void accountRoundTripKeepsEveryFieldAndWritesNullAsEmpty() {
        // A non-ASCII name and a number beginning with "+" survive the round trip.
        assertEquals("3|\u0416ora|+5550111|T:1", all(AccountSerializer.fromBytes(
                AccountSerializer.toBytes(account(3, "\u0416ora", "+5550111", "T:1")))));
        // Null name, number and token come back as empty strings, giving "0|||".
        assertEquals("0|||", all(AccountSerializer.fromBytes(
                AccountSerializer.toBytes(account(0, null, null, null)))));
    }

    @Test
    public void message2RoundTrip() {
        Message2 m = new Message2();
        m.version = 12;
        m.isRead = true;
        m.isLocked = false;
        m.subject = "Hi \u0416";
        m.body = "Mon Jan 01";
        m.sender = account(0, "Sam", "5550199", "");
        // The first recipient has no number, only a token, which checks that empty fields keep
        // their positions.
        m.recipients = new Account[] { account(1, "alice", "", "TK"), account(0, "Bob", "5550122", "") };
        Message2 r = new Message2();
        r.deserialize(m.serialize());
        assertEquals(12, r.version);
        assertTrue(r.isRead);
        assertFalse(r.isLocked);
        assertEquals("Hi \u0416", r.subject);
        assertEquals("Mon Jan 01", r.body);
        assertEquals("0|Sam|5550199|", all(r.sender));
        assertEquals(2, r.recipients.length);
        assertEquals("1|alice||TK", all(r.recipients[0]));
        assertEquals("0|Bob|5550122|", all(r.recipients[1]));
    }

    @Test
    public void pageRoundTrip() {
        Page p = new Page();
        p.version = 4;
        p.label = "Friends";
        p.pageCount = 2;
        p.pages = new Account[] { account(0, "Ann", "5550111", ""), account(6, "m", "", "T") };
        Page r = new Page();
        r.deserialize(p.serialize());
        assertEquals(4, r.version);
        // describe() gives back the label that was written.
        assertEquals("Friends", r.describe());
        assertEquals(2, r.pageCount);
        assertEquals("0|Ann|5550111|", all(r.pages[0]));
        assertEquals("6|m||T", all(r.pages[1]));
    }
}
