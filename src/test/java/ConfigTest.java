import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 16 and 17: configuration SMS and contact sync SMS. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ConfigTest extends RegisteredRunner {
    @Test
    public void job16_configurationSmsChangesServers() throws Exception {
        // a configuration may carry only the server, as text or as bytes
        receive("5550100", "031" + "2" + "0" + "7" + "5550300");
        ok("configuration updated");
        controller().applyServerConfigBytes(new byte[] {'2', '0', 7, '5', '5', '5', '0', '4', '0', '0'});
        ok("configuration updated");
        receive("5550400", "031" + "2" + "0" + "7" + "5550200" + "7" + "5550201");
        ok("configuration updated");
        int n = sentFiles().length;
        SendTest.sendToNumber("New route", "5550199");
        ok("Message(s) sent");
        assertEquals("sms://5550200", sent(n + 1)[0]);
        // a configuration from another number than the server is ignored
        receive("5550999", "031" + "2" + "0" + "7" + "5550900" + "7" + "5550901");
        receive("5550200", "031" + "3" + "02" + "0" + "0" + "Yo" + "5550111");
        cmd(Commands.showCommand);
        cmd(Commands.replySenderCommand);
        screen(javax.microedition.lcdui.TextBox.class, null).setString("Back at you");
        cmd(Commands.sendCommand);
        ok("Message(s) sent");
        assertEquals("sms://5550201", sent(n + 2)[0]);
    }

    @Test
    public void job17_contactSyncAddsContactAndRestarts() throws Exception {
        MainController before = controller();
        receive("5550100", "031" + "4" + "fb:T1:01Zoe Sync");
        waitFor("a restarted controller", () -> controller() != before);
        home();
        compose("hi");
        cmd(Commands.contactsCommand);
        assertTrue(Arrays.asList(items(screen(SocialNetworkForm.class, "Contacts"))).contains("Zoe Sync"));
        home();
        // a sync with nothing new keeps the program running and says so
        receive("5550100", "031" + "4" + "fb:T1:01Zoe Sync");
        ok("Sync Done!");
    }
}
