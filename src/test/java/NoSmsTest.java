import java.util.Map;

import javax.microedition.io.Connector;

import org.junit.Test;

/** Job 1: with port 16884 taken before Sendm starts, there is no SMS connection: the "can not run" alert with Exit. */
public class NoSmsTest extends SendmRunner {
    /** The SMS stand-in, its port 16884 opened by another reader as soon as MicroEmulator registers it. */
    public static class TakenPort extends smsnet.SmsNetwork {
        public void registerImplementation(Map parameters) {
            super.registerImplementation(parameters);
            try {
                Connector.open("sms://:16884");
            } catch (java.io.IOException e) {
                throw new AssertionError(e);
            }
        }
    }

    @Test
    public void job01_noSmsConnectionCanNotRun() throws Exception {
        impl = TakenPort.class.getName();
        start(BOOK);
        screen(AlertScreen2.class, "can not run without SMS Connection");
        cmd(Commands.exitCommand);
        waitFor("the MIDlet to end", () -> org.microemu.MIDletBridge.getCurrentMIDlet() != midlet);
    }
}
