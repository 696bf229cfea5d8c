import org.junit.Test;

/** Job 1: a phone book that cannot be read ends in the "can not run" alert with Exit. */
public class NoPhoneBookTest extends SendmRunner {
    @Test
    public void job01_unreadablePhoneBookCanNotRun() throws Exception {
        start((String[]) null);
        screen(AlertScreen2.class, "can not run without reading the phone book");
        cmd(Commands.exitCommand);
        waitFor("the MIDlet to end", () -> org.microemu.MIDletBridge.getCurrentMIDlet() != midlet);
    }
}
