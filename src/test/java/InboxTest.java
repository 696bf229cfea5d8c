/*
 * Runs the registered app with its tests in name order, so the message received in job07 is still
 * in the Inbox when job08 runs and job08's counts build on it. job07 receives a two-part message
 * out of order while text is being composed, then checks the alert, the draft saved on Show, and
 * the message screen. job08 receives a second message, opens it, replies to its sender and deletes
 * it.
 */
import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 7 and 8: receiving messages and the Inbox. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class InboxTest extends RegisteredRunner {
    @Test
    public void job07_receiveMultiPartMessageWhileComposing() throws Exception {
        compose("half typed");
        // "Hello there" from Alice to dave, in two parts that arrive out of order
        String whole = "3" + "0b" + "1" + "0" + "Hello there" + "5550144;" + "5550111";
        // The second half arrives before the first; the single alert below shows that the two
        // halves are joined into one message.
        receive("5550100", "0322z9" + whole.substring(10));
        receive("5550100", "0321z9" + whole.substring(0, 10));
        AlertScreen2 alert = screen(AlertScreen2.class, "1 New\nmessage\nreceived");
        assertTrue(commands(alert).contains(Commands.backCommand));
        cmd(Commands.showCommand);
        // Show while composing first saves the half-typed text to drafts.
        screen(AlertScreen.class, "Message saved to drafts");
        Form2 message = screen(Form2.class, "Alice Brown");
        // substring(0, 30) compares only the start of the message text.
        assertEquals("Hello there\n\nRecipients: \ndave", ((TextItem) message.getItem(0)).getText().substring(0, 30));
        cmd(Commands.backCommand);
        cmd(Commands.backCommand);
        List menu = mainMenu();
        // The first count is the unread messages, so after the message has been read it shows 0 of
        // 1.
        assertEquals("Inbox (0/1)", items(menu)[1]);
        assertSame(AppContext.activeStyle, menu.getItem(5).style);
    }

    @Test
    public void job08_inboxOpenReplySenderDelete() throws Exception {
        // n is the count of files before the reply, so sent(n + 1) is the reply's file.
        int n = sentFiles().length;
        receive("5550100", "031" + "3" + "05" + "0" + "0" + "Howdy" + "5550155");
        screen(AlertScreen2.class, "1 New\nmessage\nreceived");
        cmd(Commands.backCommand);
        assertEquals("Inbox (1/2)", items(mainMenu())[1]);
        select(1);
        ValuedList inbox = screen(ValuedList.class, "Inbox");
        // The newest message, from Erin Foster, is the first row.
        assertEquals("Erin Foster", inbox.getItemText(0));
        select(0);
        assertEquals("Howdy", ((TextItem) screen(Form2.class, "Erin Foster").getItem(0)).getText().substring(0, 5));
        cmd(Commands.replySenderCommand);
        screen(javax.microedition.lcdui.TextBox.class, null).setString("Hi Erin");
        cmd(Commands.sendCommand);
        ok("Message(s) sent");
        String[] sms = sent(n + 1);
        assertEquals("sms://5550101", sms[0]);
        assertEquals("0313070Hi Erin5550155", sms[1]);
        // Opening the message brought the unread count to 0.
        assertEquals("Inbox (0/2)", items(mainMenu())[1]);
        select(1);
        screen(ValuedList.class, "Inbox").setFocus(0);
        cmd(Commands.deleteCommand);
        screen(AlertScreen2.class, "Delete item?");
        cmd(Commands.confirmCommand);
        // Deleting row 0 leaves only job07's message.
        assertEquals("[Alice Brown]", java.util.Arrays.toString(items(screen(ValuedList.class, "Inbox"))));
        cmd(Commands.backCommand);
        assertEquals("Inbox (0/1)", items(mainMenu())[1]);
    }
}
