/*
 * Runs the start-up jobs in name order on a single MIDlet start. job00 must come first, while the
 * fresh record store's registration prompt is still up; job15 must come last, because it ends the
 * MIDlet. The static flag makes sure the registration prompt is answered only once, whichever
 * later test reaches it first.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Jobs 1, 2, 14 and 15: start, registration (failed, then sent), help, exit (in that order, on one start). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest extends SendmRunner {
    @BeforeClass
    public static void startSendm() throws Exception {
        start(BOOK);
    }

    /**
     * Static, so it persists across test instances within the same class run.
     */
    private static boolean registered;

    /** The prompt of the fresh record store, answered with Send once. */
    static void registered() throws Exception {
        if (!registered) answerRegistration();
        registered = true;
    }

    /** Job 2 failing, first, while the fresh start's prompt is up: the failure alert, and OK brings the prompt back. */
    @Test
    public void job00_failedRegistrationBringsThePromptBack() throws Exception {
        // While a file named FAIL is in the out folder, sending fails.
        File fail = new File(out, "FAIL");
        assertTrue(fail.createNewFile());
        screen(AlertScreen2.class, "registration message");
        cmd(Commands.sendCommand);
        ok("Failed to send message(s)");
        assertTrue(fail.delete());
        // After OK on the failure alert, the prompt returns with Send still offered.
        assertTrue(commands(screen(AlertScreen2.class, "registration message")).contains(Commands.sendCommand));
        // A failed send writes no file to the out folder.
        assertEquals(0, sentFiles().length);
    }

    @Test
    public void job01_startShowsMainMenuWithEmptyRowsInactive() throws Exception {
        registered();
        List menu = mainMenu();
        assertEquals(Arrays.asList("New Message", "Inbox", "Outbox", "Groups", "Sent Items", "Drafts", "Templates", "Help"),
                Arrays.asList(items(menu)));
        assertTrue(commands(menu).contains(Commands.exitCommand));
        // Inbox, Outbox, Sent Items and Drafts are empty on a fresh start, so their rows use the
        // inactive style; the message passed to the assertion is the row text.
        for (int i : new int[] {1, 2, 4, 5}) assertSame(items(menu)[i], AppContext.inactiveStyle, menu.getItem(i).style);
        for (int i : new int[] {0, 3, 6, 7}) assertSame(items(menu)[i], AppContext.activeStyle, menu.getItem(i).style);
        // the phone book is loaded: New Message, Contacts lists it
        compose("hi");
        cmd(Commands.contactsCommand);
        // Bob Carter is listed twice.
        assertEquals(Arrays.asList("Alice Brown", "Bob Carter", "Bob Carter", "Carol Davis", "dave", "Erin Foster"),
                Arrays.asList(items(screen(SocialNetworkForm.class, "Contacts"))));
        // The first Back leaves Contacts and the second leaves the composer.
        cmd(Commands.backCommand);
        cmd(Commands.backCommand);
        mainMenu();
    }

    @Test
    public void job02_registrationSendsHeaderToServer() throws Exception {
        registered();
        // The registration message is the first file in the out folder.
        String[] sms = sent(1);
        assertEquals("sms://5550100", sms[0]);
        assertEquals("03110403020105", sms[1]);
    }

    @Test
    public void job14_helpShowsHelpText() throws Exception {
        // Row 7 is Help.
        select(7);
        Form2 help = screen(Form2.class, "Help");
        // "> 0" requires the phrase to appear after the start of the text.
        assertTrue(((TextItem) help.getItem(0)).getText().indexOf("enables you to send messages") > 0);
        cmd(Commands.backCommand);
        mainMenu();
    }

    @Test
    public void job15_exitAfterConfirmEndsMidlet() throws Exception {
        mainMenu();
        cmd(Commands.exitCommand);
        screen(AlertScreen2.class, "Exit?");
        // Cancel keeps the app running on the main menu.
        cmd(Commands.cancelCommand);
        mainMenu();
        cmd(Commands.exitCommand);
        screen(AlertScreen2.class, "Exit?");
        cmd(Commands.confirmCommand);
        // Passes once the bridge no longer reports this MIDlet as current.
        waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != midlet);
    }
}
