/*
 * Runs a MIDP text-messaging client from one controller that owns every message store, builds
 * every screen, and receives all command events, incoming SMS and send results. Screens are
 * tracked by currentScreen plus a stack: showScreen pushes the screen being left and popScreen
 * returns to it. Several flows clear the stack and re-push the main menu and a list without
 * displaying them, so Back lands there. The shared fields draft, selection, pendingAction and
 * pendingCommand carry one compose, group or confirmation flow across several screens. run must
 * complete before commands arrive, because it opens the stores, starts the phone-book thread and
 * connects the sender.
 */
import java.io.IOException;
import java.util.Date;
import java.util.Stack;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.TextMessage;

/**
 * Implements MessageHandler for incoming SMS and send callbacks, Runnable whose run does the
 * startup work, and CommandListener. Every screen shown through showScreen or popScreen gets this
 * object as its listener, so all commands end up in commandAction.
 */
public class SendmController implements MessageHandler, Runnable,
		CommandListener {

	/**
	 * Null until run connects it, and set back to null when the SMS connection fails, so shutdown
	 * only closes a sender that was connected.
	 */
	private SmsSender sender;
	private InboxStore inbox;
	private MessageParser parser;
	private MessageStore outbox;
	private MessageStore sentItems;
	private MessageStore drafts;
	private MessageStore templates;
	private GroupStore groups;
	/**
	 * Its run method executes on worker. Code that reads contacts first calls waitForLoad, which
	 * polls this model's started and loaded flags.
	 */
	ItemModel phoneBook;
	private Thread worker;
	public Sendm midlet;
	/**
	 * The screen last passed to showScreen or popScreen. It is never on screenStack itself, so the
	 * stack holds only the screens to return to, with the Back target on top.
	 */
	private Displayable currentScreen = null;
	private Stack screenStack;
	/**
	 * The message being composed. newComposeBox creates it, and it is replaced when a draft,
	 * outbox or sent item is reopened. Its text is copied from composeBox before sending or saving
	 * because the box is edited independently.
	 */
	private SmsRequest draft;

	private MainMenu mainMenu;

	private TextBox composeBox = null;

	private InfoForm recipientForm = null;

	private GroupNameBox groupNameBox = null;

	private ItemList inboxList = null;

	private ItemList outboxList = null;

	private ItemList sentList = null;

	private GroupSelectList groupList = null;

	private ItemList groupsList = null;

	private ItemList templateList;

	private ItemList draftList;

	private ItemList recipientsList = null;

	private MessageAlert newMessageAlert = null;

	private MessageAlert infoAlert = null;

	private MessageAlert confirmAlert = null;

	private InfoForm inboxDetail = null;

	private InfoForm outboxDetail = null;

	private InfoForm sentDetail = null;

	/**
	 * Contacts and groups chosen for the current compose or group flow. newSelection recreates it
	 * and onMessageStored nulls it; the public recipient callbacks create an empty one if it is
	 * null.
	 */
	private RecipientSelection selection;

	/**
	 * Created once by showContacts and then reused, so the option given on the first call fixes
	 * how it was constructed; later calls only change the header and add commands.
	 */
	private SocialNetworkForm contactList;

	/**
	 * The command waiting for YES on confirmAlert, or EDIT / NEW_TEMPLATE while a template is open
	 * in composeBox, which tells the compose SAVE branch whether to replace or add.
	 */
	private Command pendingCommand;

	/**
	 * Context code for the flow in progress. 1 is inbox, 2 outbox, 3 groups, 4 sent items, 5
	 * drafts and 6 templates (the same numbers as the main-menu rows). 13, 14 and 15 are the
	 * inbox, outbox and sent detail screens. 10 is editing a group and 11 a new group. 12, 9, 1, 4
	 * and 16 create a group from the contact list, recipients list, inbox, sent items or number
	 * form.
	 */
	private int pendingAction;

	private Display display;
	private String serverAddress;
	private String replyServerAddress;
	private String outProtocol;
	private String inProtocol;
	/**
	 * When true, confirmSend shows an estimated SMS count and recipient count before sending
	 * instead of sending at once.
	 */
	private boolean sendDisclaimer = false;

	/**
	 * Only gets the display and shows an indeterminate loading gauge. Stores, menus and the SMS
	 * connection are set up later in run, which must be called before any command is handled.
	 */
	public SendmController(Sendm s) {
		this.midlet = s;
		display = Display.getDisplay(midlet);
		screenStack = new Stack();

		// show loading screen
		showLoading("Loading...");

	}

	/**
	 * Startup sequence. The phone-book check comes first because nothing works without contacts.
	 * The stores are opened before buildMainMenu because the menu labels read their counts. The
	 * sender is created last, and a failed connection or missing registration replaces the menu
	 * with an alert.
	 */
	public void run() {
		// initialise phone book
		phoneBook = new ItemModel();

		// check status of address book
		if (!phoneBook.accessible) {
			showInfoWithCommand("Sendm can not run without reading the phone book.",
					false, Commands.EXIT);
			return;
		}

		// load the phone book in the background
		try {

			// The phone book loads on its own thread while the stores open. Exceptions from
			// starting it are swallowed, and later readers wait through waitForLoad.
			worker = new Thread(phoneBook);
			worker.start();

		} catch (Exception ex) {
		} catch (Throwable t) {
		}

		// initialise inbox
		initInboxStore();

		// initialise parser
		initParser();

		// initialise outbox
		initOutbox();

		// initialise sent items
		initSentItems();

		// initialise drafts
		initDrafts();

		// build main menu
		buildMainMenu();

		// show main menu
		showScreen(mainMenu, true);

		// Read once here; confirmSend uses it to decide between the estimate alert and a direct
		// send.
		sendDisclaimer = (midlet.getAppProperty("SENDING_DESCLAIMER").equals("true"));

		// Cached in the fields so later getServer and getReplyServer calls return at once without
		// reopening the record stores.
		this.serverAddress = getServer();
		this.replyServerAddress = getReplyServer();

		// get sender (connect to sms)
		sender = new SmsSender(this);

		// check status of sms connection
		if (!sender.connected) {
			// Dropping the reference lets shutdown skip closing a connection that never opened.
			sender = null;
			showInfoWithCommand("Sendm can not run without SMS Connection.", false,
					Commands.EXIT);
			return;
		}

		// check for registration
		if (!sender.registered && !promptRegistration()) {
			// show current screen
			showCurrentScreen();
		}
	}

	/**
	 * Dispatches first on the screen the command came from and then on the command. Each branch
	 * ends by showing, popping or rebuilding screens through the stack helpers, so the next event
	 * arrives with currentScreen already set to the new screen.
	 */
	public void commandAction(Command c, Displayable d) {

		// Back is handled for every screen before the per-screen branches. The top of the stack is
		// the screen Back will show, and some targets need cleanup before returning to them.
		if (c == Commands.BACK) {
			// user pressed back
			newMessageAlert = null;

			// get previous screen
			Displayable previous = (Displayable) screenStack.peek();

			// Returning to the main menu abandons the message: the draft and the compose box are
			// both discarded, so the next New Message starts empty.
			if (previous == mainMenu) {
				// main menu => remove compose box if exists
				draft = null;
				composeBox = null;
			} else if (previous == recipientForm) {
				// The form's numbers are taken out of the selection here because the form's
				// command handler adds them again every time one of its commands is pressed.
				fillSelectionFromForm(pendingAction);
			} else if (previous == draftList) {
				// drafts => save sms as draft
				String text = composeBox.getString();
				// A compose box opened from the drafts list deleted that draft when it opened.
				// Leaving it with text therefore stores the text again as a new draft at the top
				// of the list, and the Drafts menu row is refreshed.
				if ((text != null) && (text.length() > 0)) {
					SmsRequest message = new SmsRequest();
					message.text = composeBox.getString();
					int id = drafts.add(message);

					refreshMainMenu(5);

					// add the message to the draft list
					draftList.addItemFirst(text, null, id);
				}
			}

			// pop the screen from the stack
			popScreen(true);

			return;
		}

		// Events during MAIN Menu
		if (d == mainMenu) {
			// Row indices follow the order in which buildMainMenu adds entries: 0 New Message, 1
			// Inbox, 2 Outbox, 3 Groups, 4 Sent Items, 5 Drafts, 6 Templates, 7 Help.
			if (c == MainMenu.SELECT) {
				int sel = mainMenu.getSelectedIndex();
				if (sel == 0) {
					// empty the selection
					newSelection();
					// show a new Compose Message Screen
					newComposeBox();
					showScreen(composeBox, true);
				} else if (sel == 1) {
					// inbox
					if (inbox.count() > 0) {
						loadInbox();
						showScreen(inboxList, true);
					} else {
						// Reached only when the store holds no messages; the list screen is not
						// opened and an error alert is shown instead.
						showInfo("empty", false);
					}
				} else if (sel == 2) {
					// outbox
					if (outbox.count() > 0) {
						loadOutbox();
						showScreen(outboxList, true);
					} else {
						showInfo("empty", false);
					}
				} else if (sel == 4) {
					// sent items
					if (sentItems.count() > 0) {
						loadSentItems();
						showScreen(sentList, true);
					} else {
						showInfo("empty", false);
					}
				} else if (sel == 5) {
					// drafts
					if (drafts.count() > 0) {
						loadDrafts();
						showScreen(draftList, true);
					} else {
						showInfo("empty", false);
					}
				} else if (sel == 6) {
					// templates
					initTemplates();

					// The template list is rebuilt from the store each time it opens, so edits
					// made in the store are always shown.
					loadTemplates();
					showScreen(templateList, true);
				} else if (sel == 3) {
					// groups
					showGroups();
					showScreen(groupsList, true);
				} else if (sel == 7) {
					// HELP
					showHelp();
				}
			} else if (c == Commands.EXIT) {
				// Exit asks for confirmation first; the YES branch of confirmAlert sees
				// pendingCommand EXIT and calls shutdown(false).
				showConfirm(0, Commands.EXIT, "Exit?");
			}

		}
		// Events during COMPOSE message Screen
		else if (d == composeBox) {
			String msg = composeBox.getString();

			// Leading and trailing spaces are dropped, so a message made only of spaces counts as
			// empty for every check below.
			msg = msg.trim();
			if (c == Commands.RECIPIENTS) {
				// Action 0 gives the recipients list the send commands rather than the group SAVE
				// command.
				buildRecipientsList(0);
				showScreen(recipientsList, true);
			} else if (c == Commands.SEND) {
				if ((msg != null) && (msg.length() > 0)) {
					draft.text = msg;
					// With recipients already chosen the message goes straight to confirmation.
					// Otherwise the contact list opens in send mode, where recipients can be
					// picked and SEND pressed again.
					if (selection.hasRecipients()) {
						confirmSend(draft);
					} else {
						showContacts(0);
						// show contact list
						showScreen(contactList, true);
					}
				} else {
					showInfo("Enter message", false);
				}
			} else if (c == Commands.TEMPLATES) {
				initTemplates();

				loadTemplates();
				// Opened from the compose box, the list offers only Back, plus SELECT as the
				// default when it has rows. SELECT copies the chosen text into this same compose
				// box and pops back; see the MainMenu.SELECT branch of the template list.
				templateList.resetCommands();
				templateList.addCommand(Commands.BACK);

				if (templateList.getCount() > 0) {
					templateList.setDefaultCommand(MainMenu.SELECT);
				}

				showScreen(templateList, true);
			} else if (c == Commands.SAVE_TEMPLATE) {
				initTemplates();

				// At most 25 templates are kept, and a further save is refused with an error
				// alert.
				if (templates.count() >= 25) {
					showInfo("Templates full", false);
				} else if ((msg != null) && (msg.length() > 0)) {
					draft.text = msg;
					int id = templates.add(draft);

					// update template list if loaded
					if (templateList != null) {
						// A list that is not built yet picks up the new template from the store
						// when loadTemplates next runs.
						templateList.addItem(msg, null, id);
					}
					showInfo("Template created", true);
				} else {
					showInfo("Enter message", false);
				}
			} else if (c == Commands.SAVE) {
				if ((msg != null) && (msg.length() > 0)) {
					// Pops the compose box without showing anything, so the alert below is pushed
					// above the template list and OK returns there.
					popScreen(false);

					boolean flag = false;
					// update message
					if (pendingCommand == Commands.EDIT) {
						// get selected message
						int sel = templateList.getSelectedIndex();
						// An edit is done as delete plus add, so the template gets a new id. The
						// row at the same position is replaced with that new id so later commands
						// find the record.
						int id = templateList.getId(sel);

						// replace message in store
						if (templates.delete(id)) {
							draft.text = msg;
							int newId = templates.add(draft);
							templateList.replaceItem(newId, sel, msg,
									null);
							flag = true;
						}

					} else if (pendingCommand == Commands.NEW_TEMPLATE) {
						draft.text = msg;
						int id = templates.add(draft);

						// add returns -1 when the store rejects the record; the list is then left
						// unchanged and the failure alert is shown.
						if (id != -1) {
							templateList.addItem(msg, null, id);
							flag = true;
						}
					}

					// show confirmation
					if (flag) {
						showInfo("Template saved", true);
					} else {
						showInfo("Saved failed", true);
					}
				} else {
					showInfo("Enter message", false);
				}
			} else if (c == Commands.SAVE_DRAFT) {
				if ((msg != null) && (msg.length() > 0)) {
					// Drafts are capped at 50. This path refuses the save, whereas the new-message
					// alert path evicts the oldest draft instead.
					if (drafts.count() < 50) {
						draft.text = msg;
						int id = drafts.add(draft);

						refreshMainMenu(5);

						// update draft list if loaded
						if (draftList != null) {
							draftList.addItemFirst(msg, null, id);
						}

						showInfo("Draft created", true);
					} else {
						showInfo("Drafts full", false);
					}
				} else {
					showInfo("Enter message", false);
				}
			} else {
				// The remaining commands (CONTACTS, GROUPS, ENTER_NUMBER) all need text first. The
				// text is copied into draft before the recipient screen opens, so SEND on that
				// screen can use it.
				if ((msg == null) || (msg.length() == 0)) {
					showInfo("Enter message", false);
					return;
				} else {
					draft.text = msg;
					if (c == Commands.CONTACTS) {
						showContacts(0);
						// show contact list
						showScreen(contactList, true);
					} else if (c == Commands.GROUPS) {
						showGroupSelect();
						showScreen(groupList, true);
					} else if (c == Commands.ENTER_NUMBER) {
						// Clears the form's numbers from the selection before showing the form,
						// because pressing any form command adds them back.
						fillSelectionFromForm(0);
						showScreen(recipientForm, true);
					}
				}
			}
		} else if (d == groupNameBox) {
			// save group
			String name = groupNameBox.getText();
			// Any command other than OK, or a blank name, shows the prompt again. Back never
			// reaches here because it is handled at the top of this method.
			if ((name == null) || (c != Commands.OK)
					|| (name.length() <= 0)) {
				showInfo("Enter name", false);
			} else {
				saveGroupName(name);
			}
		}
		// FRIENDS menu commands
		else if (d == contactList) {
			// Checked before any command, so neither a send nor a group save can go past 20
			// recipients. Codes 10 and 11 mean a group is being edited or created, hence the group
			// wording.
			if (selection.recipientCount() > 20) {
				if ((pendingAction == 11)
						|| (pendingAction == 10)) {
					showInfo("A group can only contain 20 members or less.", false);
				} else {
					showInfo("Message can only be sent to 20 recipients or less.",
							false);
				}
				return;
			}

			if (c == Commands.SEND) {
				if (selection.hasRecipients()) {
					// With no text yet the user is sent to the compose box to write it, and the
					// selection is kept for the later SEND.
					if ((draft != null) && (draft.text.length() > 0)) {
						confirmSend(draft);
					} else {
						showScreen(composeBox, true);
					}
				} else {
					// show alert
					showInfo("Select contact(s)", false);
				}
			} else if (c == Commands.GROUPS) {
				showGroupSelect();
				showScreen(groupList, true);
			} else if (c == Commands.ENTER_NUMBER) {
				fillSelectionFromForm(pendingAction);
				showScreen(recipientForm, true);
			} else if (c == Commands.CREATE_GROUP) {

				if (selection.hasRecipients()) {
					// Code 12 makes saveGroupName create the group straight from the current
					// selection; createGroup then reopens the contact list in send mode.
					startGroupCreation(12);
				} else {
					// show alert
					showInfo("Select contact(s)", false);
				}
			} else if (c == Commands.RECIPIENTS) {

				if (selection.hasRecipients()) {
					buildRecipientsList(12);
					showScreen(recipientsList, true);
				} else {
					// show alert
					showInfo("Select contact(s)", false);
				}
			} else if (c == Commands.SAVE) {
				// SAVE exists only on the members-mode contact list, which is used while creating
				// (11) or editing (10) a group.
				finishGroupSelection();
			}
		}

		// Form commands
		else if (d == recipientForm) {

			// check if exceeded 20 recipients
			int filled = 0;
			// Counts the filled number fields (the form always has three) so the 20-recipient cap
			// can be checked before any number is added. Example: two filled fields plus 19
			// selected recipients gives 21, so the alert is shown and nothing is added.
			for (int i = 0; i < 3; i++) {
				if (((NumberField) recipientForm.itemAt(i)).getText().length() > 0) {
					filled++;
				}
			}
			if ((filled + selection.recipientCount()) > 20) {
				showInfo("Message can only be sent to 20 recipients or less.",
						false);
				return;
			} else {
				// add the entered numbers to the selection
				for (int i = 0; (i < 3) && (filled > 0); i++) {

					// filled counts down as numbers are added, so the loop stops after the last
					// non-empty field.
					String num = ((NumberField) recipientForm.itemAt(i)).getText();
					if ((num != null) && (num.length() > 0)) {
						// Each typed number becomes a contact whose name comes from the phone-book
						// lookup, and that contact is added to the selection.
						Contact contact = new Contact();
						contact.setNumber(num);
						// name from the phone book
						contact.setName(phoneBook.lookupName(num));
						selection.addContact(contact);
						filled--;
					}
				}
			}

			// show recipients
			if (c == Commands.RECIPIENTS) {

				if (selection.hasRecipients()) {
					// Code 16 marks the number form as the origin. buildRecipientsList treats only
					// 3 specially, so the list gets the send commands.
					buildRecipientsList(16);
					showScreen(recipientsList, true);
				} else {
					// show alert
					showInfo("Enter number", false);
				}
			} else if (c == Commands.GROUPS) {
				// show group select
				showGroupSelect();
				showScreen(groupList, true);
			} else if (c == Commands.CONTACTS) {
				// go to contact list
				showContacts(pendingAction);
				showScreen(contactList, true);
			} else if (c == Commands.SEND) {
				if (selection.hasRecipients()) {
					// send, or go to compose if no text yet
					if ((draft != null) && (draft.text.length() > 0)) {
						confirmSend(draft);
					} else {
						showScreen(composeBox, true);
					}
				} else {
					// show alert
					showInfo("Enter number", false);
				}
			} else if (c == Commands.CREATE_GROUP) {

				if (selection.hasRecipients()) {
					// Code 16 lets saveGroupName create the group directly from the selection once
					// a free name is entered.
					startGroupCreation(16);
				} else {
					// show alert
					showInfo("Enter number", false);
				}
			} else if (c == Commands.SAVE) {
				finishGroupSelection();
			}
		}
		// GROUP commands
		else if (d == groupsList || d == groupList) {
			if (c == Commands.VIEW_MEMBERS) {

				// Shared by both group screens. The group record is loaded by the highlighted
				// row's id, and each member's first label goes on its own line of a new read-only
				// form.
				ItemList grps = ((ItemList) d);

				// get selection
				int sel = grps.getHighlightedIndex();
				int id = grps.getId(sel);
				InfoForm form = new InfoForm(grps.getText(sel),
						DisplayUtil.DEFAULT);
				form.setHeader(grps.getText(sel),
						DisplayUtil.GROUPS);
				form.addCommand(Commands.BACK);

				// Add the members of the group
				StringBuffer buf = new StringBuffer();
				byte[] obj = groups.getGroup(id);
				MessageData ms = new MessageData();
				ms.load(obj);
				Contact[] contacts = ms.members;
				for (int i = 0, sz = contacts.length; i < sz; i++) {
					buf.append(contacts[i].getLabels()[0]);
					buf.append("\n");
				}
				// trim drops the newline left after the last member.
				form.appendText(buf.toString().trim());

				showScreen(form, true);

			} else if (d == groupsList) {
				// Starts a new group with an empty selection, the contact list in members mode
				// (option 3), a fresh number form with SAVE, and then the name box with code 11.
				// Once a free name is entered, saveGroupName opens the contact list, and SAVE
				// there calls finishGroupSelection to create the group.
				if (c == Commands.NEW_GROUP) {
					// load contact list
					newSelection();
					showContacts(3);

					contactList.resetSelection();
					recipientForm = null;

					showRecipientForm(3);

					startGroupCreation(11);

				} else if (c == Commands.EDIT) {
					// edit group
					pendingAction = 10;

					// get selection
					int sel = groupsList.getSelectedIndex();
					// A row index of -1 skips the edit entirely; pendingAction is already 10 by
					// then.
					if (sel != -1) {
						int id = groupsList.getId(sel);

						newSelection();

						String name = groupsList.getText(sel);
						byte[] obj = groups.getGroup(id);
						MessageData ms = new MessageData();
						ms.load(obj);
						// The selection is seeded with the group's current members, so the
						// recipients list built next with action 3 shows them with SAVE as its
						// default command.
						selection.addContacts(ms.members);

						// build recipients list from the group members
						buildRecipientsList(3);
						recipientsList.setHeader(name, DisplayUtil.CONTACTS);

						recipientForm = null;
						showRecipientForm(3);

						// The name box opens first. saveGroupName with code 10 then moves on to
						// the recipients list or the contact list, and SAVE there writes the name
						// and members back through saveGroupChanges.
						showGroupNameBox("Group Name", name);
						showScreen(groupNameBox, true);
					}

				} else if (c == Commands.DELETE) {
					showConfirm(3, c, "Delete group?");
				}

				// This is a separate if, checked after the NEW_GROUP/EDIT/DELETE chain. It
				// prepares a compose box whose selection already holds the chosen group, and marks
				// that group in the group select list.
				if (c == Commands.SEND) {
					// send to group
					newComposeBox();

					composeBox.addCommand(Commands.SEND);

					newSelection();
					int sel = groupsList.getSelectedIndex();
					showGroupSelect();

					// The group select list is matched by row text, not by position in groupsList.
					int pos = groupList.indexOf(groupsList.getText(sel));
					groupList.setSelectedItem(pos, true);

					// add recipient
					int gid = groupsList.getId(sel);
					byte[] obj = groups.getGroup(gid);
					MessageData group = new MessageData();
					group.load(obj);

					selection.addGroup(group);
					showScreen(composeBox, true);
				}
			} else {

				// Group select screen
				if (selection == null) {
					// Makes sure the recipient checks below never see a null selection.
					newSelection();
				}

				if (selection.recipientCount() > 20) {
					showInfo("Message can only be sent to 20 recipients or less.",
							false);
					return;
				}

				if (c == Commands.SEND) {
					if (selection.hasRecipients()) {
						// send message
						if ((draft != null) && (draft.text.length() > 0)) {
							confirmSend(draft);
						} else {
							showScreen(composeBox, true);
						}
					} else {
						// show alert
						showInfo("Select group(s)", false);
					}
				} else if (c == Commands.RECIPIENTS) {
					if (selection.hasRecipients()) {
						// show recipients
						buildRecipientsList(-1);
						showScreen(recipientsList, true);
					} else {
						// show alert
						showInfo("Select group(s)", false);
					}
				} else if (c == Commands.CONTACTS) {
					// go to contact list
					showContacts(0);
					showScreen(contactList, true);
				} else if (c == Commands.ENTER_NUMBER) {
					fillSelectionFromForm(0);
					showScreen(recipientForm, true);
				}
			}
		}
		// RECIPIENTS commands
		else if (d == recipientsList) {
			// Removes the selected row from the list first, then removes the matching contact or
			// group from the selection and clears the same choice on the other recipient screens.
			if (c == Commands.REMOVE) {
				// remove recipient
				int sel = recipientsList.getSelectedIndex();
				String name = recipientsList.getText(sel);
				int id = recipientsList.getId(sel);
				recipientsList.removeItem(sel, id);

				// Rows carry a phone-book index or a group id; -1 marks a number that has no
				// phone-book entry.
				if (id != -1) {
					// check if group or contact
					if (selection.isGroup(name)) {

						// Get Group recipients from group store
						byte[] groupBytes = groups.getGroup(id);
						// Group rows are told apart by name. The full group record is reloaded so
						// that all of its members leave the selection together.
						MessageData group = new MessageData();
						group.load(groupBytes);
						selection.removeGroup(group);

						if (groupList != null) {
							// unselect in group list if loaded
							int pos = groupList.indexOf(group.name);
							if (pos != -1) {
								// The group select list is only unchecked if it exists; otherwise
								// it is built fresh the next time it opens.
								groupList.setSelectedItem(pos, false);
							}
						}

					} else {

						// Get contact recipient from phone book
						Contact contact = phoneBook.getContact(id);
						selection.removeContact(contact);

						if (contactList != null) {
							// The contact list is addressed by the same phone-book index that was
							// stored as the row id.
							contactList.setSelectedItem(id, false);
							contactList.scrollTo(0);
						}
					}
				} else {

					// a number without contact
					Contact contact = new Contact(name, name);
					// A contact is rebuilt from the row text, used as both name and number, to
					// remove it. Matching number fields are then blanked so that a later form
					// command does not add the number back.
					selection.removeContact(contact);

					// remove from recipient form
					if (recipientForm != null) {
						for (int i = 0; i < 3; i++) {

							NumberField fld = (NumberField) recipientForm
									.itemAt(i);
							if (fld.getText().equals(name)) {
								fld.setText("");
							}
						}
					}
				}
			} else if ((c == Commands.SEND) && (selection.hasRecipients())) {
				if ((draft != null) && (draft.text.length() > 0)) {
					confirmSend(draft);
				} else {
					showScreen(composeBox, true);
				}
			} else if (c == Commands.CONTACTS) {

				// While editing a group (10), the contact list switches to members mode. Its
				// checks and the number fields are rebuilt from the whole selection, so the user
				// sees the current members.
				if (pendingAction == 10) {
					// editing a group

					showContacts(3);

					// update selection
					Contact contacts[] = selection.getAllContacts();

					// update local contact form
					contactList.resetSelection();
					contactList.replaceContacts(contacts);

					// update recipient form
					fillRecipientFields(contacts);
				} else {
					showContacts(0);
				}
				// show contact list
				showScreen(contactList, true);
			} else if (c == Commands.GROUPS) {
				// show group select
				showGroupSelect();
				showScreen(groupList, true);
			} else if (c == Commands.ENTER_NUMBER) {
				// show recipient form
				fillSelectionFromForm(pendingAction);
				showScreen(recipientForm, true);
			} else if (c == Commands.SAVE) {
				// save group
				clearScreens();

				// The stack is rebuilt as main menu and then groups list, without displaying
				// either. The alert from saveGroupChanges therefore returns to the groups list,
				// and Back from there reaches the menu.
				showScreen(mainMenu, false);
				showScreen(groupsList, false);

				saveGroupChanges();

			} else if (c == Commands.CREATE_GROUP) {
				// check if selection has recipient
				if (selection.hasRecipients()) {
					// start group creation from recipient list
					startGroupCreation(9);
				}
			}
		}
		// Inbox List Commands
		else if (d == inboxList) {
			int sel = inboxList.getSelectedIndex();

			// get selected item
			int id;
			inboxList.focus(sel);
			// A fresh selection is made before any reply or group flow, so recipients from an
			// earlier flow are never carried into this one.
			newSelection();

			if (c == ItemList.VIEW) {

				showInboxDetail();

			} else {
				// inbox list item selected
				id = inboxList.getId(sel);

				// CREATE_GROUP is an if of its own, ahead of the chain below. It loads the
				// message's recipients into the selection and opens the name box with code 1.
				if (c == Commands.CREATE_GROUP) {
					// get the sms
					SmsRequest mes = inbox.openMessage(id);
					// add its recipients
					inbox.addRecipients(mes, selection);
					startGroupCreation(1);
				}
				if (c == Commands.DELETE) {
					// remove the selected sms from inbox
					showConfirm(1, c, "Delete item?");

				} else if (c == Commands.REPLY_ALL) {
					replyAll(1, id);

				} else if (c == Commands.REPLY_SENDER) {
					replySender(id);

				} else if (c == Commands.REPLY_SOME) {
					replySome(id);

				} else if (c == Commands.COPY) {
					// copy (to compose message)
					setComposeText(inbox.openMessage(id).text);

				} else if (c == Commands.DELETE_ALL) {
					showConfirm(1, c,
							"Delete all items?");
				}
			}
		}
		// Outbox List Commands
		else if (d == outboxList) {
			int sel = outboxList.getSelectedIndex();

			// get selected item
			int id = outboxList.getId(sel);
			newSelection();

			// The detail text is built from the stored request, rendered with the help of the
			// phone book.
			if (c.equals(ItemList.VIEW)) {
				// displays the selected sms from outbox
				String info = outbox.getMessage(id).toDisplayString(phoneBook);
				showDetail(2, "Outbox", info);
			} else if (c.equals(Commands.RESEND)) {
				showConfirm(2, c, "Resend?");

			} else if (c == Commands.DELETE) {
				// remove the selected sms from outboxList
				showConfirm(2, c, "Delete item?");

			} else if (c == Commands.DELETE_ALL) {
				// Removes all the list items from outboxList
				showConfirm(2, c, "Delete all items?");
			}
		} else if (d.equals(sentList)) {
			int sel = sentList.getSelectedIndex();

			// get selected item
			int id = sentList.getId(sel);

			// set selection empty
			newSelection();

			if (c.equals(ItemList.VIEW)) {
				// get the SMS info string from id
				String info = sentItems.getMessage(id).toDisplayString(phoneBook);
				showDetail(4, "Sent Item", info);
			} else if (c.equals(Commands.COPY)) {

				// copy SMS to compose
				setComposeText(sentItems.getMessage(id).text);

			} else if (c.equals(Commands.REPLY_ALL)) {
				// update selection from SMS
				replyAll(4, id);

			} else if (c.equals(Commands.CREATE_GROUP)) {
				// get the sms
				SmsRequest request = sentItems.getMessage(id);
				// add its recipients
				sentItems.addRecipients(request, selection);
				startGroupCreation(4);

			} else if (c.equals(Commands.RESEND)) {
				showConfirm(4, c, "Resend?");

			} else if (c.equals(Commands.DELETE)) {
				// remove the selected sms from sentItems
				showConfirm(4, c, "Delete item?");

			} else if (c.equals(Commands.DELETE_ALL)) {
				// Removes all the list items from sentItems
				showConfirm(4, c, "Delete all items?");
			}
		}

		// inbox details
		else if (d == inboxDetail) {
			// Inbox detail commands act on the list's current row, the same row showInboxDetail
			// read when it opened the detail.
			int sel = inboxList.getCurrentIndex();
			int id = inboxList.getId(sel);

			newSelection();

			if (c == Commands.CREATE_GROUP) {
				// get the sms
				SmsRequest request = inbox.openMessage(id);
				// add its recipients
				inbox.addRecipients(request, selection);
				startGroupCreation(1);
			} else if (c == Commands.REPLY_ALL) {
				replyAll(1, id);
			} else if (c == Commands.REPLY_SENDER) {
				replySender(id);
			} else if (c == Commands.REPLY_SOME) {
				replySome(id);
			} else if (c == Commands.COPY) {
				setComposeText(inbox.openMessage(id).text);
			} else if (c == Commands.DELETE) {
				// Code 13 makes the confirmed delete also pop this detail screen silently, so the
				// final pop shows the inbox list.
				showConfirm(13, c, "Delete item?");
			}
		}

		// outbox details
		else if (d == outboxDetail) {
			if (c == Commands.RESEND) {
				// Code 14 plays the same role for the outbox detail, both for resend and for
				// delete.
				showConfirm(14, c, "Resend?");
			} else if (c == Commands.DELETE) {
				showConfirm(14, c, "Delete item?");
			}
		}

		// sent item details
		else if (d.equals(sentDetail)) {
			int sel = sentList.getSelectedIndex();
			int id = sentList.getId(sel);

			// set selection empty
			newSelection();

			if (c.equals(Commands.RESEND)) {
				showConfirm(15, c, "Resend?");
			} else if (c == Commands.CREATE_GROUP) {
				// get the sms
				SmsRequest request = sentItems.getMessage(id);
				// add its recipients
				sentItems.addRecipients(request, selection);
				startGroupCreation(4);
			} else if (c == Commands.COPY) {
				// copy (to compose message)
				setComposeText(sentItems.getMessage(id).text);
			} else if (c == Commands.REPLY_ALL) {
				// update selection from SMS
				replyAll(4, id);
			} else if (c == Commands.DELETE) {
				showConfirm(15, c, "Delete item?");
			}
		}

		// drafts
		else if (d == draftList) {
			int sel = draftList.getSelectedIndex();
			int id = draftList.getId(sel);
			// Opening a draft moves it out of the store: its row and record are deleted and the
			// menu refreshed. Back to the drafts list stores the text again through the Back
			// handling at the top.
			if (c == MainMenu.SELECT) {

				newComposeBox();

				newSelection();

				// get selected message
				draft = drafts.getMessage(id);

				// update composeBox
				composeBox.setString(draft.text);
				draftList.removeItem(sel, id);

				drafts.delete(id);

				// update main menu draft
				refreshMainMenu(5);

				// restore the recipients of the draft
				drafts.addRecipients(draft, selection);
				// Send and Recipients are offered only when the draft carried recipients.
				if (selection.hasRecipients()) {
					composeBox.addCommand(Commands.SEND);
					composeBox.addCommand(Commands.RECIPIENTS);
				}
				showScreen(composeBox, true);

			} else if (c == Commands.DELETE) {
				showConfirm(5, c, "Delete item?");
			} else if (c == Commands.DELETE_ALL) {
				showConfirm(5, c, "Delete all items?");
			}
		} else if (d == templateList) {
			// templates
			int id = -1;
			// id stays -1 when the list has no rows.
			if (templateList.getCount() > 0) {
				int sel = templateList.getSelectedIndex();
				id = templateList.getId(sel);
			}

			if (c == Commands.USE_TEMPLATE) {

				newComposeBox();

				newSelection();

				// get selected message
				String msg = templates.getMessage(id).text;

				// update composeBox
				composeBox.setString(msg);

				// A message started from a template cannot be saved as a template itself, and
				// cannot switch to another template.
				composeBox.removeCommand(Commands.TEMPLATES);
				composeBox.removeCommand(Commands.SAVE_TEMPLATE);

				// start a new message
				showScreen(composeBox, true);
			} else if ((c == Commands.EDIT) || (c == Commands.NEW_TEMPLATE)) {
				newComposeBox();

				// NEW_TEMPLATE opens an empty box and refuses when 25 templates exist, while EDIT
				// preloads the selected text. In both cases only SAVE and Back remain, and
				// pendingCommand tells the compose SAVE branch which one applies.
				if (c == Commands.NEW_TEMPLATE) {
					if (templates.count() >= 25) {
						showInfo("Templates full", false);
						return;
					}
				} else {
					// get selected item
					SmsRequest message = templates.getMessage(id);
					composeBox.setString(message.text);
				}

				pendingCommand = c;
				composeBox.removeCommand(Commands.CONTACTS);
				composeBox.removeCommand(Commands.GROUPS);
				composeBox.removeCommand(Commands.ENTER_NUMBER);
				composeBox.removeCommand(Commands.SAVE_DRAFT);
				composeBox.removeCommand(Commands.TEMPLATES);
				composeBox.removeCommand(Commands.SAVE_TEMPLATE);
				composeBox.addCommand(Commands.SAVE);

				showScreen(composeBox, true);

			} else if (c == Commands.DELETE) {
				showConfirm(6, c, "Delete item?");
			} else if (c == Commands.DELETE_ALL) {
				showConfirm(6, c, "Delete all items?");
			} else if (c == MainMenu.SELECT) {
				// Reached from the compose box's Templates command. The text goes into the
				// existing box and the template list is popped, which shows the compose screen
				// again.
				SmsRequest message = templates.getMessage(id);
				composeBox.setString(message.text);
				composeBox.removeCommand(Commands.TEMPLATES);
				composeBox.removeCommand(Commands.SAVE_TEMPLATE);
				popScreen(true);
			}
		} else if (d == newMessageAlert) {

			// init flag
			boolean saved = false;

			// SHOW on the new-message alert saves any unsent compose text as a draft and then
			// opens the inbox.
			if (c == Commands.SHOW) {
				if (composeBox != null) {
					String text = composeBox.getString();
					if ((text != null) && (text.length() > 0)) {

						// check drafts and remove oldest if full
						if (drafts.count() >= 50) {
							// At 50 drafts the oldest is dropped first; loadDrafts makes sure
							// draftList exists so its oldest id can be read.
							loadDrafts();
							drafts.delete(draftList.getOldestId());
						}

						// save sms as draft
						Contact[] contacts = null;
						if (selection != null) {
							contacts = selection.getAllContacts();
						}

						SmsRequest message = new SmsRequest();
						message.text = text;
						message.recipients = new Contact[contacts.length];
						message.recipients = contacts;
						if (drafts.add(message) != -1) {
							saved = true;
						}

						refreshMainMenu(5);

						// The drafts list is discarded so that it is rebuilt, including the new
						// draft, the next time it opens.
						draftList = null;
					}
				}

				newMessageAlert = null;

				// go to inbox
				clearScreens();

				// The stack is rebuilt as main menu and then inbox list. With exactly one new
				// message its detail opens directly; otherwise the inbox list is shown.
				showScreen(mainMenu, false);

				if (inbox.newMessageCount() == 1) {

					showScreen(inboxList, false);
					newSelection();
					showInboxDetail();
				} else {
					showScreen(inboxList, true);
				}

				if (saved) {
					// Set on the display directly, not through the stack, for two seconds above
					// the inbox screen.
					ConfirmAlert savedAlert = new ConfirmAlert(
							null, this);
					savedAlert.setBody(
							"Message saved to drafts",
							DisplayUtil.DEFAULT);
					savedAlert.applyType(AlertType.INFO);
					savedAlert.applyIcon(loadIcon(3));
					savedAlert.clearCommands();
					savedAlert.addCommand(Commands.OK);

					savedAlert.setDuration(2000);

					DisplayUtil.setCurrent(display, savedAlert);
				}
			}
		} else if (d == infoAlert) {
			// info
			if ((c == Commands.OK) || (c == MessageAlert.DISMISS)) {
				popScreen(true);
			} else if (c == Commands.EXIT) {
				// EXIT appears only on alerts built by showInfoWithCommand, such as the startup
				// failures in run.
				shutdown(false);
			}
		} else if (d == confirmAlert) {

			// listens for confirmation message commands
			if (c == Commands.NO) {
				popScreen(true);
			} else if (c == Commands.YES) {
				// YES dispatches on pendingCommand and then on pendingAction. Both were stored by
				// showConfirm when the alert was built.
				if (pendingCommand == Commands.EXIT) {
					shutdown(false);
				} else if (pendingCommand == Commands.DELETE_ALL) {
					// delete all
					if (pendingAction == 1) {
						// Delete all inbox messages
						int selected = inboxList.getSelectedIndex();
						// The highlighted row is unselected before anything is deleted. Every id
						// in the list is then deleted from the store, and the unread counter is
						// reset to zero because the inbox is empty.
						inboxList.setSelectedItem(selected, false);

						int sz = inboxList.getCount();

						for (int i = 0; i < sz; i++) {
							int id = inboxList.getId(i);
							inbox.delete(id);
						}
						inbox.unreadCount = 0;
						inboxList.clear();
						refreshMainMenu(1);

					} else if (pendingAction == 4) {
						// Delete all sent items
						int sz = sentList.getCount();
						// Deletion walks the list rows, so it relies on the list having been
						// loaded, which is how its delete-all command was reached.
						for (int i = 0; i < sz; i++) {
							int id = sentList.getId(i);
							sentItems.delete(id);
						}
						sentList.clear();
						refreshMainMenu(4);

					} else if (pendingAction == 2) {
						// Delete all outbox items
						int sz = outboxList.getCount();
						for (int i = 0; i < sz; i++) {
							int id = outboxList.getId(i);
							outbox.delete(id);
						}
						outboxList.clear();
						refreshMainMenu(2);

					} else if (pendingAction == 6) {
						// delete all templates
						int sz = templateList.getCount();
						for (int i = 0; i < sz; i++) {
							int id = templateList.getId(i);
							templates.delete(id);
						}
						templateList.clear();

					} else if (pendingAction == 5) {
						// delete all drafts
						int sz = draftList.getCount();
						for (int i = 0; i < sz; i++) {
							int id = draftList.getId(i);
							drafts.delete(id);
						}
						draftList.clear();
						refreshMainMenu(5);

					}
					popScreen(true);
				} else if (pendingCommand == Commands.DELETE) {

					if ((pendingAction == 1)
							|| (pendingAction == 13)) {
						// Remove inbox
						int selectedIndex = inboxList.getSelectedIndex();
						inboxList.setSelectedItem(selectedIndex, false);
						int id = inboxList.getId(selectedIndex);
						inbox.removeMessage(id);
						inboxList.removeItem(selectedIndex, id);

						refreshMainMenu(1);
						// Codes 13 to 15 came from a detail screen. Popping that screen silently
						// here lets the final popScreen show the list rather than the stale
						// detail.
						if (pendingAction == 13) {
							popScreen(false);
						}
					}
					if ((pendingAction == 2)
							|| (pendingAction == 14)) {
						// Remove outbox

						int sel = outboxList.getSelectedIndex();

						// get the selected message id
						int sid = outboxList.getId(sel);
						outbox.delete(sid);
						outboxList.removeItem(sel, sid);

						refreshMainMenu(2);
						if (pendingAction == 14) {
							popScreen(false);
						}
					} else if ((pendingAction == 4)
							|| (pendingAction == 15)) {
						// Delete SENT ITEM

						int sel = sentList.getSelectedIndex();

						// Removes the message
						int id = sentList.getId(sel);
						sentItems.delete(id);

						// remove sent item from sent item list
						sentList.removeItem(sel, id);

						// update the sent item menu
						refreshMainMenu(4);
						if (pendingAction == 15) {
							popScreen(false);
						}
					} else if (pendingAction == 3) {
						// delete group
						int sel = groupsList.getSelectedIndex();
						int id = groupsList.getId(sel);

						// remove from group persistent store
						groups.delete(id);

						// remove from group list screen
						groupsList.removeItem(sel, id);

					} else if (pendingAction == 6) {
						// Remove template

						int sel = templateList.getSelectedIndex();

						// get the selected message id
						int sid = templateList.getId(sel);
						templateList.removeItem(sel, sid);
						templates.delete(sid);

					} else if (pendingAction == 5) {
						// Remove drafts

						int sel = draftList.getSelectedIndex();

						// get the selected message id
						int sid = draftList.getId(sel);
						draftList.removeItem(sel, sid);
						drafts.delete(sid);

						// update the draft item menu
						refreshMainMenu(5);

					}
					popScreen(true);
				} else if (pendingCommand == Commands.RESEND) {

					// The outbox copy is removed before sending; if the send fails again,
					// onMessageStored puts it back into the outbox.
					if ((pendingAction == 2)
							|| (pendingAction == 14)) {
						// removes from the outbox and resend message

						int sel = outboxList.getSelectedIndex();

						// get the selected message id
						int id = outboxList.getId(sel);
						draft = outbox.getMessage(id);

						// remove the selected sms from outbox
						outbox.delete(id);
						outboxList.removeItem(sel, id);

						// update the main menu Outbox
						refreshMainMenu(2);

						// restore recipients
						outbox.addRecipients(draft, selection);

					} else if ((pendingAction == 4)
							|| (pendingAction == 15)) {
						// Resend a message

						int sel = sentList.getSelectedIndex();

						// A resent sent item stays in sent items, so a successful resend adds a
						// second copy there.
						int id = sentList.getId(sel);

						// get the selected item
						draft = sentItems.getMessage(id);

						// restore recipients
						sentItems.addRecipients(draft, selection);

					}

					// Pops the confirm alert, and for detail codes the detail screen too, without
					// showing them. The list is then current when confirmSend or the sending alert
					// takes the display.
					if ((pendingAction == 15)
							|| (pendingAction == 14)) {
						popScreen(false);
					}
					popScreen(false);
					confirmSend(draft);
				}
			}

			// listens for registration prompt commands
			if (c == Commands.EXIT) {
				// The registration prompt reuses confirmAlert with EXIT and SEND, so these two
				// commands are checked after the YES/NO handling for any command from this alert.
				shutdown(false);
			} else if (c == Commands.SEND) {
				showAlert("Sending...");
				// The registration send passes true and no request, going to the address cached in
				// run.
				sender.send(true, serverAddress, null);
			}

		}

	}

	/**
	 * Adds the eight rows in the fixed order that commandAction and refreshMainMenu index by; a
	 * store with no messages gets a disabled row. The Inbox label shows unread/total, for example
	 * 2 unread of 7 gives "Inbox (2/7)", and Outbox shows its count.
	 */
	private void buildMainMenu() {
		if (mainMenu == null) {
			mainMenu = new MainMenu("", 3,
					DisplayUtil.MENU);
			mainMenu.setHeader("",
					DisplayUtil.MENU_HEADER);
		}

		mainMenu.addEntry("New Message", null,
				DisplayUtil.ENABLED);

		int sz = inbox.count();
		if (sz <= 0) {
			mainMenu.addEntry("Inbox", null,
					DisplayUtil.DISABLED);
		} else {
			StringBuffer menuName = new StringBuffer("Inbox");
			menuName.append(" (");
			menuName.append(inbox.unreadCount);
			menuName.append("/");
			menuName.append(sz);
			menuName.append(')');
			mainMenu.addEntry(menuName.toString(), null,
					DisplayUtil.ENABLED);
		}

		sz = outbox.count();
		if (sz <= 0) {
			mainMenu.addEntry("Outbox", null,
					DisplayUtil.DISABLED);
		} else {
			StringBuffer menuName = new StringBuffer("Outbox");
			menuName.append(" (");
			menuName.append(sz);
			menuName.append(')');
			mainMenu.addEntry(menuName.toString(), null,
					DisplayUtil.ENABLED);
		}

		mainMenu.addEntry("Groups", null, DisplayUtil.ENABLED);

		if (sentItems.count() == 0) {
			mainMenu.addEntry("Sent Items", null,
					DisplayUtil.DISABLED);
		} else {
			mainMenu.addEntry("Sent Items",
					null,
					DisplayUtil.ENABLED);
		}

		if (drafts.count() == 0) {
			mainMenu.addEntry("Drafts",
					null,
					DisplayUtil.DISABLED);
		} else {
			mainMenu.addEntry("Drafts",
					null,
					DisplayUtil.ENABLED);
		}

		mainMenu.addEntry("Templates",
				null,
				DisplayUtil.ENABLED);
		mainMenu.addEntry("Help",
				null, DisplayUtil.ENABLED);

		// Exit midlet command
		mainMenu.addCommand(Commands.EXIT);

	}

	/**
	 * Rewrites one row after its store changed: which is the row index (1 inbox, 2 outbox, 4 sent,
	 * 5 drafts). A disabled row is replaced by delete then insert, and an enabled one by setEntry.
	 * A selection past row 0 is moved to row 0 during the change and restored afterwards.
	 */
	private void refreshMainMenu(int which) {
		int sel = mainMenu.getSelectedIndex();
		if (sel > 0) {
			mainMenu.setSelectedItem(0, true);
		}

		if (which == 1) {
			// inbox
			StringBuffer name;
			int sz = inbox.count();
			if (sz <= 0) {
				mainMenu.deleteEntry(1);
				mainMenu.insertEntry(1, "Inbox",
						null, DisplayUtil.DISABLED);
			} else {
				name = new StringBuffer("Inbox");
				name.append(" (");
				name.append(inbox.unreadCount);
				name.append("/");
				name.append(sz);
				name.append(')');
				mainMenu.setEntry(1, name.toString(),
						null,
						DisplayUtil.ENABLED);
			}
		} else if (which == 2) {
			// OUTBOX
			int sz = outbox.count();
			if (sz <= 0) {
				mainMenu.deleteEntry(2);

				mainMenu.insertEntry(2, "Outbox",
						null, DisplayUtil.DISABLED);
			} else {
				StringBuffer name = new StringBuffer("Outbox");
				name.append(" (");
				name.append(sz);
				name.append(')');
				mainMenu.setEntry(2, name.toString(),
						null,
						DisplayUtil.ENABLED);

			}
		} else if (which == 4) {
			// SENT ITEMS
			if (sentItems.count() == 0) {
				// empty sent items
				mainMenu.deleteEntry(4);
				mainMenu.insertEntry(4, "Sent Items",
						null, DisplayUtil.DISABLED);
			} else {
				mainMenu.setEntry(4, "Sent Items",
						null, DisplayUtil.ENABLED);
			}
		} else if (which == 5) {
			if (drafts.count() == 0) {
				mainMenu.deleteEntry(5);
				mainMenu.insertEntry(5, "Drafts",
						null, DisplayUtil.DISABLED);
			} else {
				mainMenu.setEntry(5, "Drafts", null,
						DisplayUtil.ENABLED);
			}
		}
		if (sel > 0) {
			mainMenu.setSelectedItem(sel, true);
		}
	}

	private void initDrafts() {
		if (drafts == null) {
			drafts = new MessageStore();
			// The record store name is the persistent key, so changing it would leave existing
			// drafts unread.
			drafts.open("Drafts");
		}
	}

	/**
	 * Builds the drafts list only once from the store. Later changes are pushed into it by the
	 * callers with addItemFirst or removeItem, or by discarding it.
	 */
	private void loadDrafts() {
		// load drafts if null
		if (draftList == null) {
			draftList = new ItemList(3, 5,
					"", "empty");
			draftList.setHeader("Drafts", DisplayUtil.DRAFTS);
			byte[][] items = drafts.readAll();
			for (int i = 0, sz = items.length; i < sz; i++) {
				// create the message
				SmsRequest mes = new SmsRequest();
				mes.load(items[i]);
				// append and show to draftList
				draftList.addItem(mes.text, null, mes.id);
			}
		}
	}

	/**
	 * Makes sure the number form exists, then removes a contact for each of its three fields from
	 * the selection, matched by number and looked-up name. The numbers can then be added again
	 * without duplicates when a form command runs.
	 */
	private void fillSelectionFromForm(int action) {
		showRecipientForm(action);

		// remove the numbers of the form from the selection
		for (int i = 0; i < 3; i++) {
			NumberField fld = (NumberField) recipientForm.itemAt(i);
			Contact contact = new Contact();
			contact.setNumber(fld.getText());
			contact.setName(phoneBook.lookupName(fld.getText()));
			selection.removeContact(contact);
		}

	}

	/**
	 * row is 1 for inbox, 2 for outbox or 4 for sent items, and each builds a new detail form kept
	 * in its field so commandAction can recognise it. Headers over 13 characters are cut to 10
	 * plus "...", so "+4412345678901" (14) becomes "+441234567...". Every detail has Back and
	 * Delete, plus commands that depend on the row.
	 */
	private void showDetail(int row, String header, String msg) {
		// check if length of header is too long
		if (header.length() > 13) {
			header = new StringBuffer(header.substring(0, 10)).append("...")
					.toString();
		}

		InfoForm info = new InfoForm("",
				DisplayUtil.DEFAULT);
		if (row == 1) {
			inboxDetail = new InfoForm(
					"", DisplayUtil.DEFAULT);
			inboxDetail.setHeader(header,
					DisplayUtil.INBOX);
			info = inboxDetail;
		} else if (row == 2) {
			outboxDetail = new InfoForm("",
					DisplayUtil.DEFAULT);
			outboxDetail.setHeader(header,
					DisplayUtil.OUTBOX);
			info = outboxDetail;
		} else if (row == 4) {
			sentDetail = new InfoForm("",
					DisplayUtil.DEFAULT);
			sentDetail.setHeader(header,
					DisplayUtil.SENT);
			info = sentDetail;
		}
		info.appendStyled(msg,
				DisplayUtil.TEXT);
		info.addCommand(Commands.BACK);

		// add delete command for all
		info.addCommand(Commands.DELETE);
		if (row == 1) {
			// inbox detail
			info.addCommand(Commands.REPLY_ALL);
			info.addCommand(Commands.REPLY_SENDER);
			info.addCommand(Commands.REPLY_SOME);
			info.addCommand(Commands.CREATE_GROUP);
			info.addCommand(Commands.COPY);
			showScreen(inboxDetail, true);
		} else if (row == 2) {
			// outbox detail
			info.addCommand(Commands.RESEND);
			showScreen(outboxDetail, true);
		} else if (row == 4) {
			// sent items detail
			info.addCommand(Commands.RESEND);
			info.addCommand(Commands.COPY);
			info.addCommand(Commands.CREATE_GROUP);
			showScreen(sentDetail, true);
		}
	}

	/**
	 * Starts a fresh message: a new box with every recipient and save command, and a new draft.
	 * Recipient screens left from an earlier message are discarded so they are rebuilt, and
	 * pendingAction returns to 0 for plain sending; selection is left unchanged.
	 */
	private void newComposeBox() {
		// create a new message box
		composeBox = new TextBox("Enter Message", "", 250, 0);
		composeBox.addCommand(Commands.CONTACTS);
		composeBox.addCommand(Commands.GROUPS);
		composeBox.addCommand(Commands.ENTER_NUMBER);
		composeBox.addCommand(Commands.SAVE_DRAFT);
		composeBox.addCommand(Commands.TEMPLATES);
		composeBox.addCommand(Commands.SAVE_TEMPLATE);

		composeBox.addCommand(Commands.BACK);
		draft = new SmsRequest();

		groupList = null;
		recipientForm = null;
		recipientsList = null;

		pendingAction = 0;

		if (contactList != null) {
			contactList.resetSelection();
		}
	}

	private void initParser() {
		if (parser == null) {
			parser = new MessageParser(this);
		}
	}

	private void initInboxStore() {
		if (inbox == null) {
			inbox = new InboxStore(this);
		}
	}

	private void loadInbox() {
		if (inboxList == null) {
			inboxList = new ItemList(3, 1,
					"", "empty");
			inboxList.setHeader("Inbox",
					DisplayUtil.INBOX);
			byte[][] items = inbox.readAll();

			int sz = items.length;
			if (sz > 0) {
				// Waits only until the phone-book thread has started, before sender labels are
				// taken from the records.
				waitForLoad(false);
				for (int i = 0; i < sz; i++) {
					// create the message
					SmsRequest mes = new SmsRequest();
					mes.load(items[i]);
					// name of the sender
					String name = mes.sender.getLabels()[0];

					// read or unread icon
					if (mes.read) {
						// Read messages use icon 1 and unread ones icon 2, so showInboxDetail and
						// onMessageReceived swap between the same two icons.
						inboxList.addItem(name, loadIcon(1), mes.id);
					} else {
						inboxList.addItem(name, loadIcon(2), mes.id);
					}
				}
			}

			items = null;
		}
	}

	/**
	 * Opens the list's current message through the inbox store. If the message now reports read,
	 * its row switches to the read icon, and the Inbox menu row is refreshed because its unread
	 * count may have changed.
	 */
	private void showInboxDetail() {
		int sel = inboxList.getCurrentIndex();
		int id = inboxList.getId(sel);

		SmsRequest mes = inbox.openMessage(id);
		String header = inboxList.getText(sel);
		if (mes.read) {
			// change to read icon
			inboxList.setItem(sel, header,
					loadIcon(1));
		}

		refreshMainMenu(1);
		showDetail(1, header, mes.toDisplayString(phoneBook));
	}

	/**
	 * Builds the three-field number form only once; later calls leave it unchanged, which is why
	 * flows that change the action first set recipientForm to null. Actions 3, 10 and 11 (group
	 * flows) get SAVE, and any other action gets the send commands.
	 */
	private void showRecipientForm(int action) {
		if (recipientForm == null) {
			recipientForm = new InfoForm("");
			recipientForm.setHeader("Enter Number",
					DisplayUtil.CONTACTS);

			// The fields are labelled "1:" to "3:" and accept up to 16 phone-number characters
			// each.
			for (int i = 1; i <= 3; i++) {
				NumberField itemNumber = new NumberField((new StringBuffer())
						.append(i).append(":").toString(), "", 16,
						TextField.PHONENUMBER, DisplayUtil.FIELD);
				recipientForm.appendItem(itemNumber);
			}

			recipientForm.addCommand(Commands.BACK);
			recipientForm.addCommand(Commands.CONTACTS);
			// group editing only saves, otherwise the message commands
			if ((action != 11)
					&& (action != 10)
					&& (action != 3)) {
				recipientForm.addCommand(Commands.SEND);
				recipientForm.addCommand(Commands.GROUPS);
				recipientForm.addCommand(Commands.RECIPIENTS);
				recipientForm.addCommand(Commands.CREATE_GROUP);
			} else {
				recipientForm.addCommand(Commands.SAVE);
			}
		}

	}

	private void initSentItems() {
		// init sentItems menu SMS storage
		if (sentItems == null) {
			sentItems = new MessageStore();
			sentItems.open("SentItems");
		}
	}

	private void loadSentItems() {
		if (sentList == null) {
			sentList = new ItemList(3, 4,
					"", "empty");
			// create the list item
			sentList.setHeader("Sent Items",
					DisplayUtil.SENT);
			byte[][] items = this.sentItems.readAll();
			int sz = items.length;
			if (sz > 0) {
				waitForLoad(false);
				for (int i = 0; i < sz; i++) {
					// create the message
					SmsRequest mes = new SmsRequest();
					mes.load(items[i]);
					// append and show to sent items list
					sentList.addItem(mes.text, null, mes.id);
				}
				sentList.setSelectedItem(0, true);
			}

			items = null;
		}
	}

	private void initOutbox() {
		// init outbox menu SMS storage
		if (outbox == null) {
			outbox = new MessageStore();
			outbox.open("Outbox");
		}
	}

	private void loadOutbox() {
		// load outbox if null
		if (outboxList == null) {
			outboxList = new ItemList(3, 2,
					"", "empty");
			outboxList.setHeader("Outbox",
					DisplayUtil.OUTBOX);
			byte[][] items = outbox.readAll();
			int sz = items.length;
			if (sz > 0) {
				waitForLoad(false);
				for (int i = 0; i < sz; i++) {
					// create the message
					SmsRequest mes = new SmsRequest();
					mes.load(items[i]);
					// append and show to outboxList
					outboxList.addItem(mes.text, null, mes.id);
				}
				// The first row is preselected so that commands have a target when the list opens.
				outboxList.setSelectedItem(0, true);
			}

			items = null;
		}
	}

	private void newSelection() {
		selection = new RecipientSelection();
	}

	/**
	 * Rebuilt on every call from the current selection. Contacts come first, labelled by their
	 * first label and keyed by phone-book index, then groups keyed by group id. REMOVE appears
	 * only when there are rows. Action 3 makes SAVE the default command; any other value adds
	 * SEND, GROUPS and CREATE_GROUP.
	 */
	private void buildRecipientsList(int action) {
		// list of the selected contacts and groups
		recipientsList = new ItemList(3, 9,
				"", "Please select recipients");
		recipientsList.setHeader("Recipients", DisplayUtil.CONTACTS);

		Contact[] contacts = selection.getContacts();
		if (contacts != null) {
			for (int i = 0, sz = contacts.length; i < sz; i++) {
				recipientsList.addItem(contacts[i].getLabels()[0], null, phoneBook.indexOf(contacts[i]));
			}
		}
		// selected groups
		MessageData[] grps = selection.getGroups();
		if (grps != null) {
			for (int i = 0, sz = grps.length; i < sz; i++) {
				recipientsList.addItem(grps[i].getTitle(), null, grps[i].id);
			}
		}
		recipientsList.addCommand(Commands.BACK);

		recipientsList.addCommand(Commands.CONTACTS);

		recipientsList.addCommand(Commands.ENTER_NUMBER);

		recipientsList.removeCommand(MainMenu.SELECT);
		if (recipientsList.getCount() > 0) {
			recipientsList.addCommand(Commands.REMOVE);
		}

		if (action == 3) {
			recipientsList.addCommand(Commands.SAVE);
			recipientsList.setDefaultCommand(Commands.SAVE);
		} else {
			recipientsList.addCommand(Commands.SEND);
			recipientsList.addCommand(Commands.GROUPS);
			recipientsList.addCommand(Commands.CREATE_GROUP);
		}
	}

	/**
	 * Opens the template store once. If it holds no records, eight default texts are added,
	 * reusing one request object and changing only its text between adds.
	 */
	private void initTemplates() {
		// init templates menu SMS storage
		if (templates == null) {
			templates = new MessageStore();
			templates.open("Templates");

			if (templates.recordCount() == 0) {
				// create default templates
				SmsRequest msg = new SmsRequest();
				msg.text = "Hi, Whats up?";
				templates.add(msg);
				msg.text = "How are you?";
				templates.add(msg);
				msg.text = "I am fine, thanks! ";
				templates.add(msg);
				msg.text = "I love u!";
				templates.add(msg);
				msg.text = "I am late. I will be there at";
				templates.add(msg);
				msg.text = "I'm at home.";
				templates.add(msg);
				msg.text = "I'm at work.";
				templates.add(msg);
				msg.text = "Please call";
				templates.add(msg);
			}
		}
	}

	/**
	 * Always builds a new list. addItemFirst places later records above earlier ones, so the rows
	 * appear in reverse store order.
	 */
	private void loadTemplates() {
		// init templates (if needed)
		initTemplates();
		templateList = new ItemList(3, 6,
				"", "empty");
		// create the list item
		templateList.setHeader("Templates",
				DisplayUtil.TEMPLATES);

		byte[][] items = templates.readAll();
		int sz = items.length;
		if (sz > 0) {
			for (int i = 0; i < sz; i++) {
				// create the message
				SmsRequest mes = new SmsRequest();
				mes.load(items[i]);
				// add to the template list
				templateList.addItemFirst(mes.text, null, mes.id);
			}
		}
	}

	/**
	 * Blocks the calling thread, polling every 100 ms, with a Loading alert on screen. It always
	 * waits for the phone-book thread to start; with all set to true it also waits for loading to
	 * finish. Every call in this file passes false.
	 */
	private void waitForLoad(boolean all) {
		// wait for the phone book to load
		if (!phoneBook.started) {

			// show alert that waiting for thread to start
			showAlert("Loading...");
			// wait for thread to start
			while (!phoneBook.started) {
				try {
					Thread.sleep(100L);
				} catch (InterruptedException ex) {
				}
			}
		}
		// wait until loading is complete if requested
		if (all && !phoneBook.loaded) {
			showAlert("Loading...");
			while (!phoneBook.loaded) {
				try {
					Thread.sleep(100L);
				} catch (InterruptedException ex) {
				}
			}
		}
	}

	/**
	 * The form is constructed only on the first call. Option 0 adds the send-flow commands, and
	 * any other option switches the header to member choosing and adds SAVE; commands already
	 * present stay, since LCDUI ignores adding one twice.
	 */
	private void showContacts(int option) {
		if (contactList == null) {
			contactList = new SocialNetworkForm(phoneBook, this, option);
		}

		contactList.setHeader("Contacts",
				DisplayUtil.CONTACTS);
		// refresh may throw NullPointerException when there is nothing to refresh, and that case
		// is ignored.
		try {
			contactList.refresh();
		} catch (NullPointerException ex) {
			// nothing to refresh
		}
		contactList.addCommand(Commands.BACK);
		contactList.addCommand(Commands.ENTER_NUMBER);
		if (option == 0) {
			contactList.addCommand(Commands.GROUPS);
			contactList.addCommand(Commands.RECIPIENTS);
			contactList.addCommand(Commands.SEND);
			contactList.addCommand(Commands.CREATE_GROUP);

		} else {
			contactList.setHeader("Choose members",
					DisplayUtil.CONTACTS);
			contactList.addCommand(Commands.SAVE);
		}
	}

	private void initGroupStore() {
		if (groups == null) {
			// The group store is built from the phone book, so the phone-book thread must have
			// started first.
			waitForLoad(false);
			groups = new GroupStore(phoneBook);
		}
	}

	/**
	 * Enumerates every group record and adds each by name and id. The list is reset only when at
	 * least one group exists, so an empty store leaves the list as it was.
	 */
	private void loadGroupsInto(ItemList list) {
		// init group store
		initGroupStore();

		byte[][] desc = groups.enumerate(null, groups, true);
		if (desc.length > 0) {
			list.reset();
			for (int i = 0; i < desc.length; i++) {
				MessageData data = new MessageData();
				data.load(desc[i]);
				list.addItem(data.name, null, data.id);
			}
			list.setSelectedItem(0, false);
		}
	}

	/**
	 * Builds the groups list only once. Commands that need a group are added only once the list
	 * has rows, and SEND becomes its default command.
	 */
	private void showGroups() {
		initGroupStore();

		if (groupsList == null) {
			// create a Group item list
			groupsList = new ItemList(3, 3,
					"", "empty");
			groupsList.setHeader("Groups",
					DisplayUtil.GROUPS);
			// add the lists
			loadGroupsInto(groupsList);

			// remove view command
			groupsList.removeCommand(ItemList.VIEW);

			// new group command
			groupsList.addCommand(Commands.NEW_GROUP);
		}

		if (groupsList.getCount() > 0) {
			groupsList.addCommand(Commands.DELETE);
			groupsList.addCommand(Commands.EDIT);
			groupsList.addCommand(Commands.VIEW_MEMBERS);
			groupsList.addCommand(Commands.SEND);
			groupsList.setDefaultCommand(Commands.SEND);
		}
	}

	/**
	 * Builds the multi-select group list only once and reuses it until newComposeBox or
	 * onMessageStored discards it. Its recipient and send commands are added only when groups
	 * exist.
	 */
	private void showGroupSelect() {
		// init group store
		initGroupStore();

		if (groupList == null) {
			// create a Group item list
			groupList = new GroupSelectList(this, 2, 0,
					"", "empty");

			groupList.setHeader("Groups",
					DisplayUtil.GROUPS);

			// add the lists
			loadGroupsInto(groupList);
		}

		if (groupList.getCount() > 0) {
			groupList.addCommand(Commands.CONTACTS);
			groupList.addCommand(Commands.ENTER_NUMBER);
			groupList.addCommand(Commands.RECIPIENTS);
			groupList.addCommand(Commands.VIEW_MEMBERS);
			groupList.addCommand(Commands.SEND);
			groupList.removeCommand(ItemList.VIEW);
		}
	}

	/**
	 * A new name box is created on each call. title goes in the header, and name pre-fills the
	 * 20-character field (null for a new group).
	 */
	private void showGroupNameBox(String title, String name) {
		// groups/friends menu select save
		groupNameBox = new GroupNameBox("", name, 20,
				TextField.ANY, DisplayUtil.INPUT);
		groupNameBox.setHeader(title,
				DisplayUtil.CONTACTS);
		groupNameBox.setText(name);
		groupNameBox.addCommand(Commands.OK);
		groupNameBox.addCommand(Commands.BACK);
	}

	private void showHelp() {
		InfoForm info = new InfoForm("",
				DisplayUtil.DEFAULT);
		info.setHeader("Help",
				DisplayUtil.HELP);
		String details = "Sendm enables you to send messages to your friends and for all to communicate together.\n\n"
				+

				// SENDING
				"To send a message:  go to new message compose your message click on options" +
				" and press send." +

				// RECEIVING
				"\n\nTo receive a message: when a message arrives, a prompt" +
				" appears asking whether you want to see it. Click yes." +
				" The message includes the text as well as the recipients list. " +
				"Recipients who are not in your phonebook will appear as phone numbers." +
				" You can reply all, reply sender or reply some.\n\n"
				+

				// REPLY ALL
				"Reply all:  replies to both the original sender and all other " +
				"recipients in the message\n\n"
				+

				// REPLY TO SENDER
				"Reply sender:  replies to the original sender only, excluding the " +
				"other recipients.\n\n"
				+

				// REPLY SOME
				"Reply some: enables you to add or remove senders. After adding," +
				" press compose message and send.\n\n"
				+

				// GROUPS
				"Groups:  pre-create groups e.g. my family, basketball mates, colleagues," +
				" the gang etc.. Instead of choosing contacts one by one select a group and send";

		info.appendStyled(details, DisplayUtil.TEXT);
		details = "\n" + "Example Corp.";
		details = details + " build " + "02.03.03";
		details = details + "\n";
		details = details + "Copyright 2006-2009 Example Corp. All rights reserved.";
		info.appendStyled(details, DisplayUtil.TEXT);
		info.addCommand(Commands.BACK);
		showScreen(info, true);
	}

	/**
	 * Set on the display directly, not through the stack, so Back can never return to it.
	 */
	public void showLoading(String msg) {
		// show loading screen while loading
		Form wait = new Form("");
		wait.append(new Gauge(msg, false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING));
		DisplayUtil.setCurrent(display, wait);
	}

	/**
	 * Set on the display directly without touching the stack; the next showScreen or popScreen
	 * replaces it. Its commands still reach this controller.
	 */
	public void showAlert(String msg) {
		// show waiting alert
		Alert wait = new Alert(null, msg, null, AlertType.INFO);
		wait.setString(msg);
		wait.removeCommand(Alert.DISMISS_COMMAND);
		wait.setIndicator(new Gauge(null, false, Gauge.INDEFINITE,
				Gauge.CONTINUOUS_RUNNING));
		wait.setCommandListener(this);
		DisplayUtil.setCurrent(display, wait);
	}

	/**
	 * If an info alert is already current it is popped first, so successive alerts replace each
	 * other instead of stacking. OK or dismiss then pops back to the screen below.
	 */
	public void showInfo(String msg, boolean passed) {
		if (currentScreen == infoAlert) {
			popScreen(false);
		}

		buildInfoAlert(msg, passed);
		infoAlert.addCommand(Commands.OK);
		showScreen(infoAlert, true);
	}

	/**
	 * Used for fatal startup errors; the given command, EXIT there, is added to the alert instead
	 * of OK.
	 */
	public void showInfoWithCommand(String msg, boolean passed, Command cmd) {
		buildInfoAlert(msg, passed);
		infoAlert.addCommand(cmd);
		showScreen(infoAlert, true);
	}

	/**
	 * passed chooses success (icon 3, INFO) or failure (icon 4, ERROR), and the alert stays up
	 * until a command is pressed.
	 */
	private void buildInfoAlert(String msg, boolean passed) {
		// success or failure alert
		if (passed) {
			Image icon = loadIcon(3);
			infoAlert = new MessageAlert(null, msg, icon,
					AlertType.INFO, DisplayUtil.ALERT);
			infoAlert.applyType(AlertType.INFO);
			infoAlert.applyIcon(icon);
		} else {
			Image icon = loadIcon(4);
			infoAlert = new MessageAlert(null, msg, icon,
					AlertType.ERROR, DisplayUtil.ALERT);
			infoAlert.applyType(AlertType.ERROR);
			infoAlert.applyIcon(icon);
		}

		infoAlert
				.setBody(msg, DisplayUtil.DEFAULT);
		infoAlert.setDuration(Alert.FOREVER);
	}

	/**
	 * Records action and command for the YES branch of commandAction, then pushes a new YES/NO
	 * alert.
	 */
	private void showConfirm(int action, Command c, String msg) {
		pendingCommand = c;
		pendingAction = action;
		Image icon = loadIcon(5);
		confirmAlert = new MessageAlert(null, msg, icon,
				AlertType.CONFIRMATION, DisplayUtil.ALERT);
		confirmAlert.setText(msg);
		confirmAlert.setDuration(Alert.FOREVER);
		confirmAlert.addCommand(Commands.NO);
		confirmAlert.addCommand(Commands.YES);
		showScreen(confirmAlert, true);
	}

	/**
	 * list 1 reads the inbox message and 4 the sent item; any other value does nothing. The
	 * recipients are added to selection before newComposeBox, which leaves selection alone. The
	 * reply flag routes the send to the reply server, and recipient-picking commands are removed
	 * so only Send is left.
	 */
	private void replyAll(int list, int itemId) {
		if (list == 1) {
			SmsRequest mes = inbox.openMessage(itemId);
			// add all recipients of the message
			inbox.addRecipients(mes, selection);

		} else if (list == 4) {
			SmsRequest mes = sentItems.getMessage(itemId);
			sentItems.addRecipients(mes, selection);
		} else {
			return;
		}

		newComposeBox();
		// reply goes to the reply server
		draft.reply = true;
		composeBox.addCommand(Commands.SEND);
		composeBox.removeCommand(Commands.CONTACTS);
		composeBox.removeCommand(Commands.GROUPS);
		composeBox.removeCommand(Commands.ENTER_NUMBER);

		showScreen(composeBox, true);
	}

	/**
	 * Prepares a reply with editable recipients. The contact list's checks are set to the
	 * message's recipients, numbers without a contact fill the form, and the recipients list with
	 * send commands opens first.
	 */
	private void replySome(int id) {
		newComposeBox();

		// reply goes to the reply server
		draft.reply = true;
		composeBox.addCommand(Commands.SEND);
		composeBox.removeCommand(Commands.CONTACTS);
		composeBox.removeCommand(Commands.GROUPS);
		composeBox.removeCommand(Commands.ENTER_NUMBER);

		showContacts(0);

		SmsRequest mes = inbox.openMessage(id);
		inbox.addRecipients(mes, selection);
		Contact[] contacts = selection.getAllContacts();
		contactList.replaceContacts(contacts);

		recipientForm = null;

		// put unknown numbers into the recipient form
		showRecipientForm(0);
		fillRecipientFields(contacts);

		// build the recipients list
		buildRecipientsList(1);
		showScreen(recipientsList, true);
	}

	private void replySender(int id) {
		SmsRequest mes = inbox.openMessage(id);
		// The sender is added before newComposeBox, which does not reset the selection, so the
		// reply goes only to that one contact.
		selection.addContact(mes.sender);
		newComposeBox();
		// reply goes to the reply server
		draft.reply = true;
		composeBox.addCommand(Commands.SEND);
		composeBox.removeCommand(Commands.CONTACTS);
		composeBox.removeCommand(Commands.GROUPS);
		composeBox.removeCommand(Commands.ENTER_NUMBER);
		showScreen(composeBox, true);

	}

	private void setComposeText(String text) {

		newComposeBox();
		// Texts over 250 characters are refused because the compose box holds at most 250;
		// newComposeBox has already run, so draft and recipient screens are reset either way.
		if (text.length() > 250) {
			showInfo("Message is too long.", false);
		} else {
			composeBox.setString(text);
			showScreen(composeBox, true);
		}
	}

	/**
	 * Allows at most 10 groups. At the limit the name box is not shown, and pendingAction is left
	 * unchanged.
	 */
	private void startGroupCreation(int action) {
		initGroupStore();
		// at most 10 groups
		if (groups.count() < 10) {
			pendingAction = action;
			showGroupNameBox("Group Name", null);
			showScreen(groupNameBox, true);
		} else {
			showInfo("Groups full", false);
		}
	}

	/**
	 * Name checks depend on pendingAction. A new group (11) continues to the contact list. An edit
	 * (10) may keep its old name and goes to recipients or contacts. The create-from-selection
	 * codes (12, 9, 1, 4, 16) pop the name box and create the group at once.
	 */
	private void saveGroupName(String name) {

		initGroupStore();

		if (pendingAction == 11) {
			// new group: choose members next
			if (!groups.exists(name)) {
				showScreen(contactList, true);
			} else {
				showInfo("Name already exists", false);
			}
		} else if (pendingAction == 10) {

			// Check if name exists (keeping the same name is allowed)
			int sel = groupsList.getSelectedIndex();
			if (groupsList.getText(sel).compareTo(name) != 0 && groups.exists(name)) {
				showInfo("Name already exists", false);
			} else if (selection.hasRecipients()) {
				showScreen(recipientsList, true);
			} else {
				// go to contact list
				showScreen(contactList, true);
			}
		} else if ((pendingAction == 12)
				|| (pendingAction == 9)
				|| (pendingAction == 1)
				|| (pendingAction == 4)
				|| (pendingAction == 16)) {
			if (!groups.exists(name)) {
				popScreen(true);

				// create group
				createGroup();

			} else {
				showInfo("Name already exists", false);
			}

		}
	}

	/**
	 * Reads the name from groupNameBox, so that box must still exist when this runs; the members
	 * are the whole current selection.
	 */
	private void createGroup() {
		initGroupStore();
		String name = groupNameBox.getText();
		groupNameBox = null;

		// create the group
		MessageData group = new MessageData();

		// get list of recipients from selection
		group.members = selection.getAllContacts();
		group.memberCount = group.members.length;
		group.name = name;

		int id = groups.add(group);

		if (pendingAction == 12) {
			showContacts(0);
		}

		if (id != -1) {

			// When the groups list is current, the list is rebuilt and the stack reset to menu
			// then groups. Otherwise the group is added and checked in the select list and becomes
			// the only entry of a fresh selection, ready to send to.
			if (currentScreen == groupsList) {

				// clear stack and update group list menu
				clearScreens();

				groupsList = null;
				showGroups();
				showScreen(mainMenu, false);
				showScreen(groupsList, false);

			} else {
				if (groupList == null) {
					showGroupSelect();
					int pos = groupList.indexOf(name);
					groupList.setSelectedItem(pos, true);
				} else {
					// add group to the group list
					int pos = groupList.addItem(name, null, id);
					if (pendingAction != 3) {
						groupList.setSelectedItem(pos, true);
					}
				}

				showGroupSelect();
				ListHelper.refresh(groupList);

				newSelection();
				selection.addGroup(group);

				if (groupsList != null) {
					groupsList.addItem(name, null, id);
				}
			}

			showInfo("Group created", true);
		} else {
			showInfo("Group creation failed", false);
		}
		// Reset so that a later group or recipient screen does not see the finished group flow.
		pendingAction = 0;

	}

	/**
	 * Finishes the members step of a group flow. Both branches reset the contact checks and the
	 * number form, rebuild the stack as menu then groups, and then create (11) or update (10) the
	 * group.
	 */
	private void finishGroupSelection() {

		if (!selection.hasRecipients()) {
			showInfo("Select contact(s)", false);
		} else if (pendingAction == 11) {
			// save a new group
			contactList.resetSelection();
			recipientForm = null;

			clearScreens();

			showScreen(mainMenu, false);
			showScreen(groupsList, false);

			createGroup();
		} else if (pendingAction == 10) {

			contactList.resetSelection();

			recipientForm = null;

			clearScreens();
			showScreen(mainMenu, false);
			showScreen(groupsList, false);

			// update the edited group
			saveGroupChanges();

		}
	}

	/**
	 * Writes the name in the name box and the whole selection to the group at the selected row. An
	 * id of -1 means no group row, and nothing is saved.
	 */
	private void saveGroupChanges() {
		String grp = groupNameBox.getText();
		groupNameBox = null;

		// get selected item
		int id = groupsList.getId(groupsList.getSelectedIndex());

		if (id == -1) {
			return;
		}

		// update from recipients
		if (groups.update(id, grp, selection.getAllContacts())) {
			groupsList.replaceItem(id, groupsList.getSelectedIndex(), grp, null);
			showInfo("Group Saved", true);
		} else {
			showInfo("Saved failed", false);
		}
	}

	/** Adds the contacts of a sync message to the contacts store */
	public void syncContacts(Object obj) {

		// Waits for the phone-book thread, since new contacts are added to the phone book.
		waitForLoad(false);

		Contact[] cs = inbox.extractContacts(obj);

		RecordStore syncStore = new RecordStore();
		if (!syncStore.open("contacts")) {
			// failed to open store
			return;
		}
		// contacts already stored
		ContactSet storedContacts = new ContactSet();
		byte[][] items = syncStore.readAll();
		for (int i = 0; i < items.length; i++) {
			// Contacts already stored are loaded into a set, so each incoming contact is written
			// at most once.
			storedContacts.add(RecordSerializer.deserialize(items[i]));
		}

		int sz = cs.length;
		boolean added = false;
		for (int i = 0; i < sz; i++) {
			// only add if not found already
			if (!storedContacts.contains(cs[i])) {
				// add contact to store
				syncStore.add(RecordSerializer.serialize(cs[i]));
				// add to contact list
				phoneBook.addContact(cs[i], cs[i].getDetails());
				added = true;
			}
		}
		syncStore.close();

		// restart if contacts were added
		if (added) {
			// Any addition restarts the midlet through shutdown(true), so every screen is rebuilt
			// with the new contacts. Sync Done is shown only when nothing was added.
			shutdown(true);
			return;
		}
		showInfo("Sync Done!", true);
	}

	/**
	 * Same layout as applyConfigBytes, but each length is a single character converted by
	 * RecordStore.toInt. When a length is zero or too long, the current address is stored again.
	 */
	public void applyConfigString(String config) {
		int offset = 2;
		if (config.length() > offset) {
			int length = RecordStore.toInt(config.substring(offset,
					offset + 1));
			if (length > 0 && config.length() > offset + length) {
				// update server
				offset++;
				String server = config.substring(offset, offset + length);
				saveServer(server);
				offset += length;
			} else {
				// keep same server
				saveServer(this.getServer());
			}
		}
		if (config.length() > offset) {
			int length = RecordStore.toInt(config.substring(offset,
					offset + 1));
			if (length > 0 && config.length() > offset + length) {
				// update reply server
				offset++;
				replyServerAddress = config.substring(offset, offset + length);
				saveReplyServer(replyServerAddress);
				offset += length;
			} else {
				// keep same reply server
				saveReplyServer(this.getReplyServer());
			}
		}
		showInfo("configuration updated", true);
	}

	/**
	 * After a two-byte header come a length byte and that many address bytes, first for the server
	 * and then for the reply server. Example: [h, h, 3, a, b, c, 2, x, y] gives server "abc"
	 * (offset 2 to 6) and reply server "xy".
	 */
	public void applyConfigBytes(byte[] obj) {
		// get body
		int offset = 2;

		if (obj.length > offset) {
			byte length = obj[offset];
			// The check uses offset before the increment, so an address ending exactly at the last
			// byte is accepted.
			if (length > 0 && obj.length > offset + length) {

				offset++;

				// get the server address
				StringBuffer buf = new StringBuffer();
				for (int i = 0; i < length; i++) {
					buf.append((char) obj[offset + i]);
				}
				String server = buf.toString();
				saveServer(server);

				offset += length;
			} else {
				// keep same server
				saveServer(this.getServer());
			}
		}
		if (obj.length > offset) {
			byte length = obj[offset];
			if (length > 0 && obj.length > offset + length) {

				offset++;

				// get the reply server address
				StringBuffer buf = new StringBuffer();
				for (int i = 0; i < length; i++) {
					buf.append((char) obj[offset + i]);
				}
				String server = buf.toString();
				saveReplyServer(server);

				offset += length;
			} else {
				// keep same reply server
				saveReplyServer(this.getReplyServer());
			}
		}

		showInfo("configuration updated", true);

	}

	/**
	 * A non-empty address replaces every stored record with one record and updates the cache. An
	 * empty address stores the cached address only when the store is empty.
	 */
	private void saveServer(String server) {
		RecordStore store = new RecordStore();
		store.open("SERVER_TPDA");

		if (server.length() > 0) {
			// remove previous server
			byte[][] records = store.readAll();
			int sz = records.length;
			for (int i = 0; i < sz; i++) {
				StringRecord record = new StringRecord();
				record.load(records[i]);
				store.delete(record.id);
			}
			// save new server
			StringRecord record = new StringRecord();
			record.setValue(server);
			store.add(record);
			this.serverAddress = server;
		} else if (store.recordCount() == 0) {
			// store the current address
			StringRecord record = new StringRecord();
			record.setValue(this.serverAddress);
			store.add(record);
		}
		store.close();
	}

	/**
	 * Same rules as saveServer, applied to the reply-server store and its cached field.
	 */
	private void saveReplyServer(String server) {
		RecordStore store = new RecordStore();
		store.open("REPLY_SERVER_TPDA");

		if (server.length() > 0) {
			// remove previous server
			byte[][] records = store.readAll();
			int sz = records.length;
			for (int i = 0; i < sz; i++) {
				StringRecord record = new StringRecord();
				record.load(records[i]);
				store.delete(record.id);
			}
			// save new server
			StringRecord record = new StringRecord();
			record.setValue(server);
			store.add(record);
			this.replyServerAddress = server;
		} else if (store.recordCount() == 0) {
			// store the current address
			StringRecord record = new StringRecord();
			record.setValue(this.replyServerAddress);
			store.add(record);
		}
		store.close();
	}

	/**
	 * Returns the cached value first, then the first stored record, and otherwise the replyServer
	 * application property. The result is not cached here; run and applyConfigString assign the
	 * field.
	 */
	public String getReplyServer() {
		if (this.replyServerAddress != null) {
			return replyServerAddress;
		}
		RecordStore store = new RecordStore();
		store.open("REPLY_SERVER_TPDA");

		String addr;

		byte[][] rec = store.readAll();
		if (store.recordCount() == 0 || rec.length == 0) {
			// get default server
			addr = midlet.getAppProperty("replyServer");
		} else {
			StringRecord record = new StringRecord();
			record.load(rec[0]);
			addr = record.getValue();
		}
		store.close();
		return addr;
	}

	/**
	 * Same lookup order as getReplyServer, using the server store and the server property.
	 */
	public String getServer() {
		if (this.serverAddress != null) {
			return serverAddress;
		}
		RecordStore store = new RecordStore();
		store.open("SERVER_TPDA");

		String addr;

		byte[][] rec = store.readAll();
		if (store.recordCount() == 0 || rec.length == 0) {
			// get default server
			addr = midlet.getAppProperty("server");
		} else {
			StringRecord record = new StringRecord();
			record.load(rec[0]);
			addr = record.getValue();
		}
		store.close();
		return addr;
	}

	/**
	 * Read from the application property once and then cached.
	 */
	public String getInProtocol() {
		if (this.inProtocol == null) {
			this.inProtocol = midlet.getAppProperty("inProtocol");
		}
		return this.inProtocol;
	}

	public String getOutProtocol() {
		if (this.outProtocol == null) {
			this.outProtocol = midlet.getAppProperty("outProtocol");
		}
		return outProtocol;
	}

	/**
	 * Handles an incoming sms. It can be a BinaryMessage or a TextMessage and
	 * is either a configuration, a contact sync or a message for the inbox.
	 */
	public void onMessageReceived(Message m) {
		if (m == null) {
			return;
		}

		// get address
		String address = m.getAddress();
		String number = address.substring(6, address.lastIndexOf(':'));

		// get time stamp
		String time = m.getTimestamp().toString();

		boolean isText = true;

		// payload of the message
		Object msg;
		if (m instanceof BinaryMessage) {
			isText = false;
			msg = ((BinaryMessage) m).getPayloadData();
		} else {
			msg = ((TextMessage) m).getPayloadText();
		}

		// check protocol
		char type = ' ';

		// With inbound protocol "05" the type comes from the raw text: ending in "(0)" gives '2'
		// (configuration) and anything else '3' (inbox message). With other protocols the inbox
		// store derives the type from the decoded body.
		if (getInProtocol().equals("05")) {
			String sms = (String) msg;
			if (sms.substring(sms.length() - 3).equals("(0)")) {
				type = '2';
			} else {
				type = '3';
			}
		}

		Object body;
		// check if multipart message
		if (parser.isMultipart(msg)) {

			// get parsed form
			ParsedMessage parsed = parser.parse(msg);

			// A partial multipart message is stored by the parser and nothing else happens until
			// all its parts have arrived.
			if (!parser.isComplete(parsed)) {
				// keep the part until all parts arrived
				parser.store(parsed);
				return;
			}

			// get message body
			body = parser.getBody(parsed);
		} else if (isText) {
			body = parser.decodeText((String) msg);
		} else {
			body = parser.decodeBinary((byte[]) msg);
		}

		if (!getInProtocol().equals("05")) {
			// get type from body
			type = inbox.getMessageType(body);
		}

		// check if client needs to reconfigure itself
		if (type == '2' && number.equals(getServer())) {
			// Configuration is applied only when the sender number equals the configured server
			// address; otherwise the message is dropped by the type check below.
			if (isText) {
				applyConfigString((String) body);
			} else {
				applyConfigBytes((byte[]) body);
			}
			return;
		}
		/** synch contacts command */
		if (type == '4') {
			if (isText) {
				syncContacts((String) body);
			} else {
				syncContacts((byte[]) body);
			}
			return;
		}
		// Any type other than '3' is dropped here.
		if (type != '3') {
			return;
		}

		if (inboxList == null) {
			loadInbox();
		}

		waitForLoad(false);

		// inbox full: remove the oldest message
		if (inbox.count() >= 50) {
			// At 50 messages the oldest is removed from both store and list first, so the inbox
			// never holds more than 50.
			int earliestId = inboxList.getOldestId();
			inbox.removeMessage(earliestId);
			inboxList.removeItem(inboxList.getOldestIndex(), earliestId);
		}

		// create a new message
		int id;
		if (isText) {
			id = inbox.addMessage(number, (String) body, time);
		} else {
			id = inbox.addMessage(number, (byte[]) body, time);
		}
		// The message is read back from the store so the list row uses the sender label the store
		// assigned.
		SmsRequest received = inbox.getMessage(id);

		// update inbox menu entry
		refreshMainMenu(1);

		// add the new message to the inbox list
		inboxList.addItemFirst(received.sender.getLabels()[0], loadIcon(2), id);
		inboxList.focus(0);

		// prompt user with message alert
		int count = inbox.newMessageCount();
		StringBuffer sb = new StringBuffer();
		sb.append(count);
		sb.append(" ");
		if (count == 1) {
			sb.append("New\nmessage\nreceived");
		} else {
			sb.append("New\nmessages\nreceived");
		}
		if (newMessageAlert != null) {
			// An earlier new-message alert still on screen is popped silently, so only one is ever
			// on the stack; the count covers every new message.
			popScreen(false);
		}
		newMessageAlert = new MessageAlert(null, sb.toString(), loadIcon(6),
				AlertType.CONFIRMATION, DisplayUtil.ALERT);
		newMessageAlert.setBody(sb.toString(), DisplayUtil.DEFAULT);
		newMessageAlert.addCommand(Commands.BACK);
		newMessageAlert.addCommand(Commands.SHOW);
		newMessageAlert.setDuration(Alert.FOREVER);
		showScreen(newMessageAlert, true);

		// The sound plays only when the zelda application property equals playSound.
		if (this.midlet.getAppProperty("zelda").equals("playSound")) {
			playNotificationSound();
		}
	}

	/**
	 * Plays the notification sound, or the info alert sound if it can not be
	 * played.
	 */
	private void playNotificationSound() {
		// Plays the bundled MP3 at full volume if a volume control exists, and falls back to the
		// INFO alert sound when the player cannot be created or started.
		try {
			Player player = Manager.createPlayer(this.getClass().getResourceAsStream("Untitled-06.mp3"),
					"audio/mp3");

			player.realize();
			VolumeControl vc = (VolumeControl) player.getControl("VolumeControl");
			if (vc != null)
				vc.setLevel(100);

			player.prefetch();
			player.start();
		} catch (MediaException e) {
			AlertType.INFO.playSound(display);
		} catch (IOException e2) {
			AlertType.INFO.playSound(display);
		}
	}

	/** Prompts registration if no server is stored */
	private boolean promptRegistration() {

		// Registration is needed only while the server store is empty. The prompt reuses
		// confirmAlert, whose EXIT and SEND commands are handled at the end of the confirmAlert
		// branch.
		RecordStore serverStore = new RecordStore();
		serverStore.open("SERVER_TPDA");

		// get count of records
		if (serverStore.recordCount() == 0) {
			// offer registration to user
			confirmAlert = new MessageAlert(null, "To start using Sendm, A registration message must be sent.",
					null, AlertType.CONFIRMATION, DisplayUtil.ALERT);
			confirmAlert.setBody("To start using Sendm, A registration message must be sent.",
					DisplayUtil.DEFAULT);

			confirmAlert.setDuration(Alert.FOREVER);
			confirmAlert.addCommand(Commands.EXIT);
			confirmAlert.addCommand(Commands.SEND);
			showScreen(confirmAlert, true);

			serverStore.close();
			return true;
		} else {
			serverStore.close();
			return false;
		}
	}

	// SmsSender event
	public void onSendResult(boolean result, String status) {
		// Resets the stack to the main menu before the result alert. On failure the last
		// confirmation alert is placed beneath the error, so OK returns to it.
		clearScreens();
		showScreen(mainMenu, false);

		String additional = (status != null && status.length() > 0) ? "\n" + status : "";

		if (!result) {
			showScreen(confirmAlert, false);
			showInfo("Failed to send message(s)" + additional, false);
		} else {
			showInfo("Message(s) sent" + additional, true);
		}
	}

	private void confirmSend(SmsRequest r) {
		// Recipients are fixed here from the whole selection, right before sending.
		r.recipients = selection.getAllContacts();

		Date time = new Date();
		time.getTime();
		r.time = time.toString();

		if (sendDisclaimer) {
			// estimate the number of sms
			int length = r.text.length();
			length += 2;
			Contact[] cs = selection.getAllContacts();
			int numCs = cs.length;

			for (int i = 0; i < numCs - 1; i++) {
				length += (cs[i].getNumber().length() + 1);
			}

			// add originator to length
			int total = length + r.sender.getNumber().length();

			int segments = 1;
			int numSms = total / (133 * segments - 4) + 1;

			// multipart messages carry a longer header
			if (numSms > 1) {
				numSms = total / (133 * segments - 7) + 1;
			}

			StringBuffer b = new StringBuffer();
			b.append("You about to send");
			if (numSms == 1) {
				b.append(" 1 message to");
			} else {
				b.append(" ");
				b.append(numSms);
				b.append(" ");
				b.append("messages to");
			}

			if (numCs == 1) {
				b.append(" 1 recipient");
			} else {
				b.append(" ");
				b.append(numCs);
				b.append(" ");
				b.append("recipients");
			}
			// The request is handed to the confirm alert together with this controller; the alert
			// is shown for two seconds outside the stack.
			ConfirmAlert alert = new ConfirmAlert(null,
					b.toString(), loadIcon(5), AlertType.CONFIRMATION, this,
					r);

			alert.setBody(b.toString(), DisplayUtil.DEFAULT);
			alert.setDuration(2000);

			DisplayUtil.setCurrent(display, alert);
		} else {
			sendMessage(r);
		}
	}

	// Sender command event
	public void sendMessage(SmsRequest r) {
		// Shows the sending alert, then passes the request to the sender: replies go to the reply
		// server, and all other messages to the main server.
		showAlert("Sending...");
		if (r.reply) {
			// replies are routed to the reply server
			sender.send(false, getReplyServer(), r);
		} else {
			sender.send(false, getServer(), r);
		}
	}

	// Sender event
	public void onMessageStored(SmsRequest r, boolean success, String status) {

		// A successful send goes into sent items and a failed one into the outbox, each evicting
		// its oldest entry at 50. Open lists get the new row at the top. All per-message state is
		// then discarded and the stack reset to the main menu under the result alert.
		int id = -1;
		if (success) {
			// make sure enough space
			if (sentItems.count() >= 50) {
				// remove oldest message
				loadSentItems();
				int earliestId = sentList.getOldestId();
				sentItems.delete(earliestId);
				sentList.removeItem(sentList.getOldestIndex(), earliestId);
			}

			// add to sent items
			id = sentItems.add(r);
			// add to list screen
			if (sentList != null) {
				sentList.addItemFirst(r.text, null, id);
				sentList.setSelectedItem(0, true);
				sentList.scrollTo(0);
			}
			// update menu
			refreshMainMenu(4);
		} else {
			// make sure space is available
			if (outbox.count() >= 50) {
				// remove oldest message
				loadOutbox();
				int earliestId = outboxList.getOldestId();
				outbox.delete(earliestId);
				outboxList.removeItem(outboxList.getOldestIndex(), earliestId);
			}

			// add to outbox
			id = outbox.add(r);
			// add to the outbox list screen
			if (outboxList != null) {
				outboxList.addItemFirst(r.text, null, id);
				outboxList.setSelectedItem(0, true);
				outboxList.scrollTo(0);
			}

			// update menu
			refreshMainMenu(2);
		}

		// reset contact selection
		if (contactList != null) {
			contactList.resetSelection();
		}

		// Dropping these makes the next message rebuild its compose box, recipient screens and
		// group lists from scratch.
		composeBox = null;
		recipientForm = null;
		groupsList = null;
		groupList = null;
		selection = null;

		// clear stack
		clearScreens();
		showScreen(mainMenu, false);

		String additional = (status != null && status.length() > 0) ? "\n" + status : "";
		if (success) {
			// show alert
			showInfo("Message(s) sent" + additional, true);

		} else {
			showInfo("Failed to send message(s)" + additional, false);
		}
	}

	/**
	 * Closes every store that was opened, clears the display and the stack, and then restarts the
	 * midlet when f is true or ends it otherwise.
	 */
	protected void shutdown(boolean f) {
		// close the stores
		if (inbox != null) {
			inbox.close();
		}

		// shutdown parser
		if (parser != null) {
			parser.close();
		}

		// shutdown outbox
		if (outbox != null) {
			outbox.close();
		}

		// shutdown sent items
		if (sentItems != null) {
			sentItems.close();
		}

		// shutdown groups
		if (groups != null) {
			groups.close();
		}

		// shutdown templates
		if (templates != null) {
			templates.close();
		}

		// shutdown drafts
		if (drafts != null) {
			drafts.close();
		}

		if (sender != null) {
			sender.close();
		}

		// clear the display
		DisplayUtil.setCurrent(display, null);

		// empty stack
		screenStack.removeAllElements();

		screenStack = null;
		worker = null;
		phoneBook = null;

		// exit
		if (f) {
			midlet.restart();
		} else {
			midlet.notifyDestroyed();
		}
	}

	/**
	 * With force false the screen is only recorded as current, not displayed; callers use this to
	 * rebuild a stack behind an alert.
	 */
	public void showScreen(Displayable d, boolean force) {
		// 1) push the current screen
		if (currentScreen != null) {
			// Removing d first keeps a single copy of each screen on the stack when the user
			// returns to a screen already below.
			screenStack.removeElement(d);
			screenStack.push(currentScreen);
		}

		if (force) {
			// 2) pass d to display
			d.setCommandListener(this);
			DisplayUtil.setCurrent(display, d);
		}
		// 3) set d as current
		currentScreen = d;
	}

	/**
	 * Does nothing on an empty stack. force false moves currentScreen back without changing the
	 * display.
	 */
	public void popScreen(boolean force) {
		if (!screenStack.empty()) {
			// 1) pop previous
			Displayable d = (Displayable) screenStack.pop();
			if (force) {
				// 2) pass previous to display
				d.setCommandListener(this);
				DisplayUtil.setCurrent(display, d);
			}
			currentScreen = d;
		}
	}

	public void showCurrentScreen() {
		// Re-shows currentScreen; run calls this when registration is not needed.
		currentScreen.setCommandListener(this);
		DisplayUtil.setCurrent(display, currentScreen);
	}

	/**
	 * Callers usually follow this with showScreen(..., false) calls to rebuild a short stack.
	 */
	public void clearScreens() {
		currentScreen = null;

		screenStack.removeAllElements();
	}

	private void fillRecipientFields(Contact[] cs) {
		// put numbers without contact into the recipient form
		if (cs != null) {
			int field = 0;
			for (int i = 0, count = cs.length; (i < count) && (field < 3); i++) {
				Contact contact = cs[i];
				// Only contacts of type 0 whose name equals their number (numbers without a name)
				// go into the fields, in order, up to three; the number form must already exist.
				if (contact.getType() == 0 && contact.getName().equals(contact.getNumber())) {
					((NumberField) recipientForm.itemAt(field)).setText(contact.getNumber());
					field++;
				}
			}
		}
	}

	public void addGroupRecipient(String groupName, int groupId) {
		// Callback for a group checked on another screen: the group is reloaded by id and added to
		// the current selection.
		byte[] obj = groups.getGroup(groupId);
		MessageData group = new MessageData();
		group.load(obj);
		selection.addGroup(group);
	}

	public void removeGroupRecipient(String groupName, int groupId) {
		// Counterpart of addGroupRecipient that removes the reloaded group from the selection.
		byte[] obj = groups.getGroup(groupId);
		MessageData group = new MessageData();
		group.load(obj);
		selection.removeGroup(group);
	}

	public void removeRecipient(Contact contact) {
		// With no selection yet there is nothing to remove, so an empty one is created instead.
		if (selection == null) {
			newSelection();
		} else {
			selection.removeContact(contact);
		}
	}

	public void addRecipient(Contact contact) {
		// add to selection list
		if (selection == null) {
			newSelection();
		}
		selection.addContact(contact);
	}

	public String lookupContactName(String number) {
		// Waits for the phone-book thread to start before the lookup.
		waitForLoad(false);
		return phoneBook.lookupName(number);
	}

	/**
	 * Helper to load images.
	 */
	public Image loadIcon(int imageOption) {
		// Returns null for options outside 1 to 6 or when the resource cannot be read, so screens
		// are then built without an icon.
		Image im = null;
		try {
			switch (imageOption) {
			case 1:
				im = Image.createImage("/readTextMsg.png");
				break;
			case 2:
				im = Image.createImage("/unreadTextMsg.png");
				break;
			case 3:
				im = Image.createImage("/alertSuccess.png");
				break;
			case 4:
				im = Image.createImage("/alertFailed.png");
				break;
			case 5:
				im = Image.createImage("/icons_7_small.png");
				break;
			case 6:
				im = Image.createImage("/icons_1_small.png");
				break;
			default:
				break;
			}
		} catch (IOException ex) {
			// no icon
		}
		return im;
	}
}
