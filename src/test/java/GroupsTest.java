/*
 * Drives the running app through its screens to check groups: creating one, refusing a duplicate
 * name, viewing members, renaming, deleting, sending to a group, and saving a recipients list as a
 * group. createGroup is the shared helper, also used by LimitsTest. It starts from the main menu
 * and ends on the Groups list, so callers that need the main menu press Back. Each step finds the
 * expected screen by class and title through screen before it sends the next command.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

/** Jobs 5, 6 and 13: groups, sending to groups, the recipients list. */
public class GroupsTest extends RegisteredRunner {
    /** Groups, Create New, the name, the members checked, Save: "Group created". Ends on Groups. */
    static ValuedList createGroup(String name, String... members) throws Exception {
        select("Groups");
        screen(ValuedList.class, "Groups");
        // Create opens the name form first; the contacts list only follows once OK accepts the
        // name.
        cmd(Commands.createCommand);
        type(screen(TextBoxForm.class, "Group Name"), name);
        cmd(Commands.okCommand);
        screen(SocialNetworkForm.class, "Contacts");
        // The rows ticked here are the members that Save stores.
        check(members);
        cmd(Commands.saveCommand);
        ok("Group created");
        return screen(ValuedList.class, "Groups");
    }

    @Test
    public void job13_groupCreateViewRenameDelete() throws Exception {
        ValuedList groups = createGroup("Family", "Carol Davis", "Erin Foster");
        assertTrue(Arrays.asList(items(groups)).contains("Family"));
        // a second group with the same name is refused
        cmd(Commands.createCommand);
        type(screen(TextBoxForm.class, "Group Name"), "Family");
        cmd(Commands.okCommand);
        ok("Name already exists");
        cmd(Commands.backCommand);
        groups = screen(ValuedList.class, "Groups");
        // The row is focused by its text, so the test does not depend on where the group sorts.
        groups.setFocus(Arrays.asList(items(groups)).indexOf("Family"));
        cmd(Commands.viewMembersCommand);
        // The members screen holds one text item with the names on separate lines, in this order.
        assertEquals("Carol Davis\nErin Foster", ((TextItem) screen(Form2.class, "Family").getItem(0)).getText());
        cmd(Commands.backCommand);
        cmd(Commands.editCommand);
        TextBoxForm name = screen(TextBoxForm.class, "Group Name");
        // Edit opens the name form again and setText replaces the name; after OK the member list
        // still has the old title, and Save commits the rename.
        name.setText("Kin");
        cmd(Commands.okCommand);
        screen(ValuedList.class, "Family");
        cmd(Commands.saveCommand);
        ok("Group Saved");
        groups = screen(ValuedList.class, "Groups");
        assertTrue(Arrays.asList(items(groups)).contains("Kin"));
        groups.setFocus(Arrays.asList(items(groups)).indexOf("Kin"));
        cmd(Commands.deleteCommand);
        // Delete asks first; the group is only gone after confirm.
        screen(AlertScreen2.class, "Delete group?");
        cmd(Commands.confirmCommand);
        assertFalse(Arrays.asList(items(screen(ValuedList.class, "Groups"))).contains("Kin"));
        cmd(Commands.backCommand);
    }

    @Test
    public void job05_sendToGroup() throws Exception {
        createGroup("Team", "Alice Brown", "Erin Foster");
        cmd(Commands.backCommand);
        // n is the count of files before the send, so sent(n + 1) reads the file this send writes.
        int n = sentFiles().length;
        compose("Standup now");
        cmd(Commands.selectGroupCommand);
        screen(Navigation.class, "Groups");
        check("Team");
        cmd(Commands.sendCommand);
        ok("Message(s) sent");
        // The expected body ends with both members' numbers joined by a semicolon, so the one
        // group is sent as its members' numbers.
        assertEquals("0313" + "0b" + "0" + "Standup now" + "5550111;5550155", sent(n + 1)[1]);
    }

    @Test
    public void job06_recipientsRemoveUnchecksAndSaveAsGroup() throws Exception {
        compose("Party");
        cmd(Commands.contactsCommand);
        SocialNetworkForm contacts = screen(SocialNetworkForm.class, "Contacts");
        check("Alice Brown", "dave");
        cmd(Commands.messageRecipientsCommand);
        ValuedList recipients = screen(ValuedList.class, "Recipients");
        assertEquals(Arrays.asList("Alice Brown", "dave"), Arrays.asList(items(recipients)));
        // Row 1 is dave, so Remove takes him out of the recipients.
        recipients.setFocus(1);
        cmd(Commands.removeCommand);
        assertEquals(Arrays.asList("Alice Brown"), Arrays.asList(items(recipients)));
        // Removing a recipient also unchecks its row on the same Contacts form object.
        assertFalse(contacts.getItem(Arrays.asList(items(contacts)).indexOf("dave")).checked);
        assertTrue(contacts.getItem(0).checked);
        // Only Alice Brown is left, so the group is saved with her alone.
        cmd(Commands.saveAsGroupCommand);
        type(screen(TextBoxForm.class, "Group Name"), "Solo");
        cmd(Commands.okCommand);
        ok("Group created");
    }
}
