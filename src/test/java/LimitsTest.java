/*
 * Checks the store and recipient limits on one running app, whose phone book is BOOK plus sixteen
 * extra contacts. Each test starts from the main menu, and rows opens a main menu row, reads its
 * list and returns with Back. At 50, the inbox, sent items and outbox drop their oldest entry,
 * while drafts, templates and groups refuse a new entry with a "full" alert.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.util.Arrays;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The limits of the stores and recipients: 50 inbox, sent, outbox and drafts, 25 templates, 10 groups, 20 recipients. */
public class LimitsTest extends SendmRunner {
    @BeforeClass
    public static void startSendm() throws Exception {
        String[] book = Arrays.copyOf(BOOK, BOOK.length + 16);
        // i from 0 to 15 adds "Pal 10".."Pal 25" with numbers 5550410..5550425.
        for (int i = 0; i < 16; i++) book[BOOK.length + i] = "Pal " + (10 + i) + "|55504" + (10 + i);
        start(book);
        // The app is started and registration is answered once, before any test runs.
        answerRegistration();
    }

    @Before
    public void atMainMenu() throws Exception {
        home();
    }

    /** The rows of the list that the main menu row opens; back to the main menu. */
    static java.util.List<String> rows(String row) throws Exception {
        select(row);
        // A null title accepts whichever list opened, since titles carry counts such as "Inbox
        // (50/50)".
        java.util.List<String> r = Arrays.asList(items(screen(ValuedList.class, null)));
        cmd(Commands.backCommand);
        return r;
    }

    /** The list holds 50 rows, the newest first, the oldest gone. */
    static void assertKept50(java.util.List<String> rows, String newest, String last, String gone) {
        // For example, sends s101..s151 leave s151 first and s102 at index 49, and the oldest,
        // s101, gone.
        assertEquals(50, rows.size());
        assertEquals(newest, rows.get(0));
        assertEquals(last, rows.get(49));
        assertFalse(rows.contains(gone));
    }

    /** Sends t101..t151 to a typed number, each answered with the result alert; the 2 s send notice is ended at
     *  once, as its timer ends it (50 sends take about 12 s so, over 100 s with the full wait). */
    static void send51(String t, String result) throws Exception {
        for (int i = 1; i <= 51; i++) {
            // Texts run from t101 to t151, 51 sends, one more than the 50 kept.
            SendTest.sendToNumber(t + (100 + i), "5550199");
            screen(AlertScreen.class, "You about to send").end();
            ok(result);
        }
    }

    @Test
    public void inboxKeeps50() throws Exception {
        // Numbers 5550301..5550350 arrive, and one alert covers all 50.
        for (int i = 1; i <= 50; i++) receive("5550100", "031" + "3" + "02" + "0" + "0" + "Hi" + (5550300 + i));
        AlertScreen2 fifty = screen(AlertScreen2.class, "50 New\nmessages\nreceived");
        receive("5550100", "031" + "3" + "02" + "0" + "0" + "Hi" + 5550351);
        // waitFor waits for a shown screen other than the first alert; after the 51st the alert
        // still reads 50, and 5550301 is dropped.
        assertEquals("50 New\nmessages\nreceived", text(waitFor("the 51st", () -> current() != fifty && current().isShown() ? current() : null)));
        cmd(Commands.backCommand);
        assertKept50(rows("Inbox (50/50)"), "5550351", "5550302", "5550301");
    }

    @Test
    public void sentItemsKeep50() throws Exception {
        send51("s", "Message(s) sent");
        assertKept50(rows("Sent Items"), "s151", "s102", "s101");
    }

    @Test
    public void outboxKeeps50() throws Exception {
        // While the FAIL file is in out, sends end in the failure alert; finally deletes it so
        // sending works again afterwards.
        File fail = new File(out, "FAIL");
        assertTrue(fail.createNewFile());
        try {
            send51("o", "Failed to send message(s)");
        } finally {
            fail.delete();
        }
        assertKept50(rows("Outbox (50)"), "o151", "o102", "o101");
    }

    @Test
    public void draftsFullAt50() throws Exception {
        compose("Draft");
        // The same text is saved 50 times, and the 51st save gets "Drafts full".
        for (int i = 0; i < 50; i++) {
            cmd(Commands.saveAsDraftCommand);
            ok("Draft created");
        }
        cmd(Commands.saveAsDraftCommand);
        ok("Drafts full");
        home();
        assertEquals(50, rows("Drafts").size());
    }

    @Test
    public void templatesFullAt25() throws Exception {
        compose("Template");
        // i from 8 to 24 is 17 saves; since 25 are counted afterwards, 8 templates are already
        // there.
        for (int i = 8; i < 25; i++) {
            cmd(Commands.saveAsTemplateCommand);
            ok("Template created");
        }
        cmd(Commands.saveAsTemplateCommand);
        ok("Templates full");
        home();
        select("Templates");
        assertEquals(25, screen(ValuedList.class, "Templates").getItemCount());
        // Create New on the Templates list is refused the same way.
        cmd(Commands.createNewCommand);
        ok("Templates full");
    }

    @Test
    public void groupsFullAt10() throws Exception {
        for (int i = 0; i < 10; i++) {
            GroupsTest.createGroup("G" + i, "dave");
            // Back leaves the Groups list, so the next createGroup starts from the main menu.
            cmd(Commands.backCommand);
        }
        select("Groups");
        assertEquals(10, screen(ValuedList.class, "Groups").getItemCount());
        cmd(Commands.createCommand);
        ok("Groups full");
    }

    @Test
    public void moreThan20RecipientsRefused() throws Exception {
        compose("To all");
        cmd(Commands.contactsCommand);
        SocialNetworkForm contacts = screen(SocialNetworkForm.class, "Contacts");
        // 22 rows, 21 recipients: Bob Carter's two rows are one recipient
        assertEquals(22, contacts.getItemCount());
        // Selecting every row is one recipient over the 20 limit, so Send is refused and the
        // Contacts form stays.
        for (int i = 0; i < 22; i++) select(i);
        cmd(Commands.sendCommand);
        ok("Message can only be sent to 100 recipients or less.");
        screen(SocialNetworkForm.class, "Contacts");
        // Selecting row 21 again unchecks it, leaving 20 recipients, and Send goes ahead.
        select(21);
        cmd(Commands.sendCommand);
        // The recipient count notice is ended at once, as send51 does.
        screen(AlertScreen.class, "messages to 20 recipients").end();
        ok("Message(s) sent");
    }
}
