/*
 * Drives the registered app through its menus to send messages and then inspect Outbox and Sent
 * Items. Sent SMS are read from the out folder. Each test first counts the existing sent files and
 * then reads file n + 1, because the MIDlet and its folders persist across every test of the
 * class.
 */
import static org.junit.Assert.*;

import java.io.File;

import javax.microedition.lcdui.TextBox;

import org.junit.Test;

/** Jobs 3, 4, 9 and 10: sending to contacts and typed numbers, the Outbox and Sent Items. */
public class SendTest extends RegisteredRunner {
    /** Sends the composed text to a number typed on the Enter Number form. */
    static void sendToNumber(String text, String number) throws Exception {
        // Opens New Message from the main menu, fills in the text, and moves to the Enter Number
        // form, where the number is typed key by key before Send.
        compose(text);
        cmd(Commands.enterNumberCommand);
        Form2 form = screen(Form2.class, "Enter Number");
        type(form, number);
        cmd(Commands.sendCommand);
    }

    @Test
    public void job03_sendToContacts() throws Exception {
        int n = sentFiles().length;
        // Text made only of spaces is refused: Contacts answers with the "Enter message" alert.
        TextBox box = compose("  ");
        cmd(Commands.contactsCommand);
        ok("Enter message");
        box.setString("Lunch at one?");
        cmd(Commands.contactsCommand);
        screen(SocialNetworkForm.class, "Contacts");
        // Send with no contact checked is refused with "Select contact(s)".
        cmd(Commands.sendCommand);
        ok("Select contact(s)");
        check("Alice Brown", "dave");
        cmd(Commands.sendCommand);
        screen(AlertScreen.class, "You about to send 1 message to 2 recipients");
        ok("Message(s) sent");
        String[] sms = sent(n + 1);
        assertEquals("sms://5550100", sms[0]);
        // Payload layout: "03" prefix, "1" for one part, "3" message type, the text length in two
        // base-36 characters ("0d" is 13, the length of "Lunch at one?"), "0" for not unicode, the
        // text, then the recipients' numbers joined by ";".
        assertEquals("0313" + "0d" + "0" + "Lunch at one?" + "5550111;5550144", sms[1]);
        // Row 4, Sent Items, turns active once it holds an item.
        assertSame(AppContext.activeStyle, mainMenu().getItem(4).style);
        select("Sent Items");
        assertEquals("Lunch at one?", screen(ValuedList.class, "Sent Items").getItemText(0));
        cmd(Commands.backCommand);
    }

    @Test
    public void job03_longMessageIsSentInParts() throws Exception {
        int n = sentFiles().length;
        StringBuilder text = new StringBuilder();
        while (text.length() < 200) text.append("0123456789");
        sendToNumber(text.toString(), "5550177");
        ok("Message(s) sent");
        String body = sent(n + 1)[1];
        // The unsplit payload has type "3", length "5k" (5*36+20 = 200), flag "0", the text and
        // the number: 211 characters in all, which split into 147 and 64.
        String whole = "3" + "5k" + "0" + text + "5550177";
        // two parts: prefix, part count, part number, one message id, 147 chars each
        String id = body.substring(4, 6);
        assertEquals("0321" + id + whole.substring(0, 147) + "0322" + id + whole.substring(147), body);
    }

    @Test
    public void job04_sendToTypedNumber() throws Exception {
        int n = sentFiles().length;
        sendToNumber("See you", "5550199");
        ok("Message(s) sent");
        assertEquals("0313070See you5550199", sent(n + 1)[1]);
    }

    @Test
    public void job09_failedSendGoesToOutboxAndResends() throws Exception {
        // While a file named FAIL is in the out folder, sending fails; that is how this test
        // forces a failure.
        File fail = new File(out, "FAIL");
        assertTrue(fail.createNewFile());
        int n = sentFiles().length;
        sendToNumber("Try again", "5550188");
        ok("Failed to send message(s)");
        // Row 2 shows the Outbox count after the failed send.
        assertEquals("Outbox (1)", items(mainMenu())[2]);
        // The FAIL file is deleted before Resend so that the second attempt goes through.
        assertTrue(fail.delete());
        select("Outbox (1)");
        assertEquals("Try again", screen(ValuedList.class, "Outbox").getItemText(0));
        cmd(Commands.resendCommand);
        screen(AlertScreen2.class, "Resend?");
        cmd(Commands.confirmCommand);
        ok("Message(s) sent");
        assertEquals("0313090Try again5550188", sent(n + 1)[1]);
        // An empty Outbox drops the count from its row.
        assertEquals("Outbox", items(mainMenu())[2]);
    }

    @Test
    public void job10_sentItemViewAndDelete() throws Exception {
        sendToNumber("Kept copy", "5550166");
        ok("Message(s) sent");
        mainMenu();
        select("Sent Items");
        ValuedList list = screen(ValuedList.class, "Sent Items");
        // The count taken before deletion lets the test confirm that exactly one item goes.
        int count = list.getItemCount();
        select("Kept copy");
        Form2 item = screen(Form2.class, "Sent Item");
        // The detail text starts with the message, a blank line, then "Recipients: " followed by
        // the numbers on the next line.
        assertTrue(((TextItem) item.getItem(0)).getText().startsWith("Kept copy\n\nRecipients: \n5550166"));
        cmd(Commands.deleteCommand);
        screen(AlertScreen2.class, "Delete item?");
        cmd(Commands.confirmCommand);
        list = screen(ValuedList.class, "Sent Items");
        assertEquals(count - 1, list.getItemCount());
        assertFalse(java.util.Arrays.asList(items(list)).contains("Kept copy"));
        cmd(Commands.backCommand);
    }
}
