/*
 * Shared menu commands that screens refer to by constant, so the same Command instance can be
 * added, removed and compared by identity across screens. Each pairs a label with a MIDP command
 * type and a priority. On MIDP a lower priority number marks a more important command, which the
 * device may place more prominently.
 */
import javax.microedition.lcdui.Command;

public interface Commands {
    /**
     * Back and Cancel share the BACK type. Cancel's priority of 1 ranks it above Back's 2 when
     * both are on one screen.
     */
    public final static Command backCommand = new Command("Back", Command.BACK, 2);
    public final static Command confirmCommand = new Command("Confirm", Command.OK, 1);
    public final static Command cancelCommand = new Command("Cancel", Command.BACK, 1);
    public final static Command resendCommand = new Command("Resend", Command.OK, 4);
    public final static Command replyAllCommand = new Command("Reply All", Command.OK, 4);
    public final static Command replySenderCommand = new Command("Reply Sender", Command.ITEM, 5);
    public final static Command replySomeCommand = new Command("Reply Some", Command.ITEM, 6);
    public final static Command forwardCommand = new Command("Forward", Command.ITEM, 7);
    public final static Command saveAsGroupCommand = new Command("Save as group", Command.ITEM, 8);
    public final static Command messageRecipientsCommand = new Command("Message Recipients", Command.ITEM, 6);
    /**
     * Delete, Delete All and Remove carry priorities 20 and 21, so they sort after the other item
     * commands in a menu.
     */
    public final static Command deleteCommand = new Command("Delete", Command.ITEM, 20);
    public final static Command deleteAllCommand = new Command("Delete All", Command.ITEM, 21);
    public final static Command okCommand = new Command("OK", Command.OK, 2);
    /**
     * Priority 0 is the lowest number used here, which ranks Show ahead of every other OK command.
     */
    public final static Command showCommand = new Command("Show", Command.OK, 0);
    public final static Command exitCommand = new Command("Exit", Command.EXIT, 2);
    public final static Command removeCommand = new Command("Remove", Command.ITEM, 20);
    public final static Command sendCommand = new Command("Send", Command.OK, 1);
    public final static Command contactsCommand = new Command("Contacts", Command.OK, 2);
    public final static Command selectGroupCommand = new Command("Select Group", Command.ITEM, 3);
    public final static Command enterNumberCommand = new Command("Enter Number", Command.ITEM, 4);
    public final static Command saveAsDraftCommand = new Command("Save as draft", Command.ITEM, 6);
    public final static Command useTemplateCommand = new Command("Use template", Command.ITEM, 7);
    public final static Command useCommand = new Command("Use", Command.ITEM, 7);
    public final static Command saveAsTemplateCommand = new Command("Save as template", Command.ITEM, 8);
    public final static Command createNewCommand = new Command("Create new", Command.ITEM, 9);
    public final static Command viewMembersCommand = new Command("View Members", Command.ITEM, 2);
    public final static Command editCommand = new Command("Edit", Command.ITEM, 10);
    public final static Command createCommand = new Command("Create New", Command.ITEM, 11);
    /**
     * Select/Unselect and Save use the OK type with priority 1, the same as Confirm and Send.
     */
    public final static Command selectUnselectCommand = new Command("Select/Unselect", Command.OK, 1);
    public final static Command saveCommand = new Command("Save", Command.OK, 1);
}
