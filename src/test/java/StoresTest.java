/*
 * Drives Drafts and Templates on the registered app: a draft is saved, reopened, saved again by
 * Back and deleted; templates start with defaults and grow when one is created.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.lcdui.TextBox;

import org.junit.Test;

/** Jobs 11 and 12: drafts and templates. */
public class StoresTest extends RegisteredRunner {
    @Test
    public void job11_draftSavedOpenedAndSavedAgainOnBack() throws Exception {
        compose("Call me later");
        cmd(Commands.saveAsDraftCommand);
        ok("Draft created");
        cmd(Commands.backCommand);
        // Row 5, Drafts, becomes active once a draft exists.
        assertSame(AppContext.activeStyle, mainMenu().getItem(5).style);
        select("Drafts");
        select("Call me later");
        TextBox box = screen(TextBox.class, null);
        assertEquals("Call me later", box.getString());
        box.setString("Call me at six");
        // Back from an opened draft saves the edit.
        cmd(Commands.backCommand);
        ValuedList drafts = screen(ValuedList.class, "Drafts");
        // The edit replaces the draft instead of adding a second one.
        assertEquals(Arrays.asList("Call me at six"), Arrays.asList(items(drafts)));
        cmd(Commands.deleteCommand);
        screen(AlertScreen2.class, "Delete item?");
        cmd(Commands.confirmCommand);
        assertEquals(0, screen(ValuedList.class, "Drafts").getItemCount());
        cmd(Commands.backCommand);
        // With the last draft deleted, the row turns inactive again.
        assertSame(AppContext.inactiveStyle, mainMenu().getItem(5).style);
    }

    @Test
    public void job12_templatesDefaultsCreateAndUse() throws Exception {
        select("Templates");
        ValuedList list = screen(ValuedList.class, "Templates");
        // The eight default templates, in list order.
        assertEquals(Arrays.asList("Hi, Whats up?", "How are you?", "I am fine, thanks! ", "I love u!",
                "I am late. I will be there at", "I'm at home.", "I'm at work.", "Please call"), Arrays.asList(items(list)));
        cmd(Commands.createNewCommand);
        screen(TextBox.class, null).setString("On my way");
        cmd(Commands.saveCommand);
        ok("Template saved");
        list = screen(ValuedList.class, "Templates");
        assertEquals(9, list.getItemCount());
        select("On my way");
        assertEquals("On my way", screen(TextBox.class, null).getString());
        // The first Back leaves the template text and the second leaves the list.
        cmd(Commands.backCommand);
        cmd(Commands.backCommand);
    }
}
