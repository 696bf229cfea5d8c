/*
 * Drives a phone messaging application: it builds every screen, sends all command events through
 * commandAction, and moves messages between named inbox, outbox, sent, draft, template and group
 * stores. run performs startup by launching contact loading, opening the stores, showing the main
 * menu and creating the SMS listener with this controller as host. onSmsReceived and onSendResult
 * then handle incoming messages and send outcomes. Navigation uses a current screen plus a history
 * stack kept by pushScreen, popScreen and clearScreens. Shared fields such as recipients,
 * currentMessage, pendingCommand and pendingKind carry state between screens and confirmation
 * dialogs, so each must be set before the screen that reads it opens.
 */
import java.io.IOException;
import java.util.Date;
import java.util.Stack;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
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
 * MainController is the central coordinator of the messaging MIDlet.
 * It manages application screens, message storage, SMS send/receive,
 * navigation and user interaction flow.
 *
 * This class owns:
 * - UI screen lifecycle (push/pop/clear stack)
 * - Data stores (inbox, sent, outbox, drafts, templates, groups)
 * - SMS transport operations
 * - Notification and confirmation workflows
 */
public class MainController implements SmsHost, Runnable, CommandListener {

    /** SMS transport listener and sender */
    private SmsListener smsListener;

    /** Local message stores */
    private InboxStore inbox;
    /**
     * Splits out multi-part incoming payloads, joins them and strips their prefix or header before
     * onSmsReceived classifies the body; ensureCodec creates it during run.
     */
    private MessageCodec messageCodec;
    /**
     * Each store is opened under a fixed name (Outbox, SentItems, Drafts, Templates). List screens
     * use each record's version as the item value, and that value is the key passed back to
     * getMessage and delete. onSendResult keeps outbox and sent items at 50 entries; the composer
     * refuses new drafts at 50 and new templates at 25.
     */
    private MessageStore outbox,sentItems,drafts,templates;
    /**
     * Created by ensureGroupStore only after the contact loader has started. Each group is a
     * serialized Page whose pages array holds the member accounts; startGroup opens the name form
     * only while fewer than 10 group records exist.
     */
    private GroupStore groupStore;

    /** Address book / contact loading subsystem */
    ContactLoader contactLoader;

    /** Background worker thread */
    private Thread loaderThread;

    /** MIDlet instance */
    public Sendm midlet;

    /** Currently displayed screen */
    private Displayable current=null;

    /** Navigation stack to track screen history */
    private Stack screenStack;

    /** Currently composed message */
    private Message2 currentMessage;

    /** Main menu list */
    private List mainMenu;

    /** Main compose/message entry box */
    private javax.microedition.lcdui.TextBox messageBox=null;

    /** Entry form for manual phone numbers */
    private Form2 numberForm=null;

    /** Text box form for group names */
    private TextBoxForm nameForm=null;

    /** Main content lists */
    private ValuedList inboxList=null,outboxList=null,sentList=null;

    /** Group-related lists/screens */
    private Navigation groupPicker=null;
    /**
     * Single-choice list of saved groups whose item values are group record keys. onSendResult and
     * saveNewGroup set it to null, so the next showGroups call rebuilds it from the store.
     */
    private ValuedList groupsScreen=null;

    /** Template/draft/recipient lists */
    private ValuedList templatesList,draftsList,recipientsList=null;

    /** Alerts and confirmation UI elements */
    private AlertScreen2 newMessageAlert=null, alertScreen=null, confirmAlert=null;

    /** Item-detail forms */
    private Form2 inboxItem=null,outboxItem=null,sentItem=null;

    /** Icons used in various screens */
    private Image readIcon,unreadIcon,successIcon,failedIcon,confirmIcon,newMessageIcon;

    /** Recipient selection state */
    private PageStore recipients;
    /**
     * Contact picker built once by showContacts and then reused. Between flows it is cleared
     * rather than recreated, and whether it acts for messaging or for group building depends on
     * the commands showContacts adds.
     */
    private SocialNetworkForm contactsScreen;

    /** Pending operations */
    private Command pendingCommand;
    /**
     * Code shared between a dialog or name form and the handler that completes it; pendingCommand
     * holds the command being confirmed. Codes used here: 1 inbox list, 2 outbox list, 3 groups
     * screen, 4 sent list, 5 drafts, 6 templates, and 13, 14, 15 the inbox, outbox and sent detail
     * screens. For group building: 9 recipients list, 10 editing a group, 11 new group from the
     * groups screen, 12 contact picker, with 1 and 4 also marking groups taken from an inbox or
     * sent message.
     */
    private int pendingKind;

    /** Display engine */
    private Display display;

    /** Remote server configuration */
    private String serverAddress;
    /**
     * Null until run or a configuration message fills it; once it is set, getReplyServerAddress
     * returns it without reading the record store.
     */
    private String replyServerAddress;

    /** Protocol identifiers */
    private String outProtocol;
    /**
     * Read once from the inProtocol application property. The value "05" makes onSmsReceived take
     * the message type from the suffix of the text body.
     */
    private String inProtocol;

    /** Whether to show a send confirmation before sending */
    private boolean sendDisclaimer=false;

    /** Unused flag */
    boolean unused=false;

    /**
     * Constructs the main controller and prepares UI + icons.
     */
    public MainController(Sendm midlet){
        this.midlet=midlet;
        // The display is fetched before showLoading, which needs it to put up the progress form.
        this.display = Display.getDisplay(this.midlet);

        // The history starts empty and current stays null until the first pushScreen, so the first
        // screen pushed becomes the base and is never stored on the stack.
        screenStack=new Stack();

        showLoading("Loading...");

        // If an image cannot be read, the IOException ends this block, and the icon fields not yet
        // assigned stay null.
        try{
            this.successIcon = Image.createImage("/alertSuccess.png");
            this.failedIcon = Image.createImage("/alertFailed.png");
            this.confirmIcon = Image.createImage("/icons_7_small.png");
            this.newMessageIcon = Image.createImage("/icons_1_small.png");
            this.unreadIcon=Image.createImage("/unreadTextMsg.png");
            this.readIcon=Image.createImage("/readTextMsg.png");
        }catch(IOException io){
        }
    }

    /**
     * Worker bootstrap:
     * - Loads contacts
     * - Initializes stores
     * - Builds main menu
     * - Registers SMS listener
     * - Determines initial screen
     */
    public void run(){
        // The contact loader is created on this thread. When its available flag is false, an alert
        // with an exit command is shown and startup stops before any store is opened.
        this.contactLoader=new ContactLoader();

        if(!this.contactLoader.available){
            this.showConfirmMessage("Parlio can not run without reading the phone book.", false, Commands.exitCommand);
            return;
        }

        try{
            // Contacts load on a separate thread. Later code calls waitForLoad, which blocks until
            // the loader's started or finished flag is set. A failure to start the thread is
            // ignored.
            this.loaderThread=new Thread(this.contactLoader);
            this.loaderThread.start();
        }catch(Exception ex){
        }catch(Throwable th){
        }

        // The stores must be open before buildMainMenu, which reads their counts for the menu
        // labels.
        this.ensureInboxStore();
        this.ensureCodec();
        this.ensureOutboxStore();
        this.ensureSentStore();
        this.ensureDrafts();

        this.buildMainMenu();
        // current is still null here because showLoading does not push, so the main menu becomes
        // the base screen with an empty history.
        this.pushScreen(this.mainMenu, true);

        // Only the exact property value "true" turns on the send estimate notice in confirmSend.
        this.sendDisclaimer = this.midlet.getAppProperty("SENDING_DESCLAIMER").equals("true");
        
        // Both addresses are cached in fields here, so the getters return them later without
        // opening record stores.
        this.serverAddress=this.getServerAddress();
        this.replyServerAddress=this.getReplyServerAddress();

        // The listener receives this controller as its host. If it is not listening, it is dropped
        // and startup ends with an exit-only alert.
        this.smsListener=new SmsListener(this);

        if(!this.smsListener.listening){
            this.smsListener=null;
            this.showConfirmMessage("Parlio can not run without SMS Connection.", false, Commands.exitCommand);
            return;
        }

        // Without push registration, the registration prompt is shown when no server address
        // record exists. Otherwise refresh shows the current screen again with this controller as
        // listener.
        if(!this.smsListener.pushRegistered){

            boolean reconnect=this.showRegistrationPrompt();

            if(!reconnect){
                this.refresh();
            }
        }
    }

//----------------------------------------------------------------------------------------------
    /**
     * Main UI callback handler for command actions across all screens.
     * Routes logic according to the currently active displayable.
     */
    public void commandAction(Command cmd, Displayable displayable){

//--------------------- back command ---------------------------------

        if(cmd==Commands.backCommand){

            // Every back press forgets the new-message alert, so a later onSmsReceived will not
            // pop a screen on its behalf.
            this.newMessageAlert=null;

            // peek shows where back will land. Returning to the main menu discards the composed
            // message. Returning to the number form first removes its numbers from recipients,
            // because every command on that form adds its fields back. Returning to the drafts
            // list saves non-empty composer text as a new draft.
            Displayable previous=(Displayable)screenStack.peek();

            if(previous==this.mainMenu){
                this.currentMessage=null;
                this.messageBox=null;
            }else if(previous==this.numberForm){
                this.dropNumberFormRecipients();
            }else if(previous==this.draftsList){
                // Opening a draft deletes it from the store, so this re-saves the composer text as
                // a draft without recipients and appends it under the key the store returned.
                String text=this.messageBox.getString();

                if (text!=null && text.length()>0){

                    Message2 msg=new Message2();
                    msg.subject=this.messageBox.getString();

                    int key=this.drafts.add(msg);

                    // Index 5 is the Drafts row of the main menu, following the row order in
                    // buildMainMenu.
                    this.refreshMainMenu(5);

                    this.draftsList.appendItem(text,null,key);
                }
            }

            // Pops and shows the previous screen; the screen being left is not kept in history.
            this.popScreen(true);

//---------------------------- main menu ---------------------------------------------------

        }else if(displayable==this.mainMenu){
            if(cmd==List.selectCommand){

                // Indices follow buildMainMenu: 0 new message, 1 inbox, 2 outbox, 3 groups, 4 sent
                // items, 5 drafts, 6 templates, 7 help. An empty inbox, outbox, sent items or
                // drafts store shows an error alert instead of an empty list.
                int selected=this.mainMenu.getSelectedIndex();

                if(selected==0){
                    // Recipients are reset separately because resetComposer leaves them untouched.
                    this.resetRecipients();
                    this.resetComposer();
                    this.pushScreen(this.messageBox,true);
                }else if(selected==1){
                    if(this.inbox.count()>0){
                        this.loadInbox();
                        this.pushScreen(this.inboxList,true);
                    }else{
                        this.showMessage("empty",false);
                    }
                }else if(selected==2){
                    if(this.outbox.count()>0){
                        this.loadOutbox();
                        this.pushScreen(this.outboxList,true);
                    }else{
                        this.showMessage("empty",false);
                    }
                }else if(selected==4){
                    if(this.sentItems.count()>0){
                        this.loadSentItems();
                        this.pushScreen(this.sentList,true);
                    }else{
                        this.showMessage("empty",false);
                    }
                }else if(selected==5){
                    if(this.drafts.count()>0){
                        this.loadDrafts();
                        this.pushScreen(this.draftsList,true);
                    }else{
                        this.showMessage("empty",false);
                    }
                }else if(selected==6){
                    // ensureTemplates also fills an empty store with default texts before the list
                    // is built.
                    this.ensureTemplates();
                    this.loadTemplates();
                    this.pushScreen(this.templatesList,true);
                }else if(selected==3){
                    this.showGroups();
                    this.pushScreen(this.groupsScreen,true);
                }else if(selected==7){
                    this.showHelp();
                }
            }else if(cmd==Commands.exitCommand){
                // Exit goes through the confirm dialog with kind 0; in the confirm branch, a
                // pending exitCommand calls cleanup(false).
                this.showConfirmDialog(0,Commands.exitCommand,"Exit?");
            }
//---------------------------- message box ---------------------------------------------------
        }else if(displayable==this.messageBox){

            // The text is trimmed before every check, so input made only of spaces counts as empty
            // and is answered with "Enter message".
            String text=this.messageBox.getString();
            text=text.trim();

            if(cmd==Commands.messageRecipientsCommand){

                this.showRecipients(0);
                this.pushScreen(this.recipientsList,true);

            }else if(cmd==Commands.sendCommand){

                if(text!=null && text.length() > 0){

                    this.currentMessage.subject=text;

                    // When recipients are already chosen (reply, group send, resend), the message
                    // goes straight to confirmSend. Otherwise the contact picker opens, and its
                    // send command finishes the job.
                    if(this.recipients.hasPages()){

                        this.confirmSend(this.currentMessage);

                    }else{

                        this.showContacts(0);
                        this.pushScreen(this.contactsScreen,true);
                    }

                }else{
                    this.showMessage("Enter message",false);
                }

            }else if(cmd==Commands.useTemplateCommand){

                // The templates list is rebuilt and its commands replaced with back only. A select
                // command is added when there are items; the templates branch treats it as copying
                // the text into this composer and popping back.
                this.ensureTemplates();
                this.loadTemplates();
                this.templatesList.clearCommands();
                this.templatesList.addCommand(Commands.backCommand);

                if(this.templatesList.getItemCount()>0){
                    this.templatesList.setSelectCommand(List.selectCommand);
                }

                this.pushScreen(this.templatesList,true);

            }else if(cmd==Commands.saveAsTemplateCommand){

                this.ensureTemplates();

                // At 25 templates nothing is saved. The row is inserted only if the templates list
                // exists, and loadTemplates rebuilds the list from the store on its next call
                // anyway.
                if(this.templates.count()>=25){
                    this.showMessage("Templates full",false);
                }else{

                    if(text!=null && text.length() > 0){

                        this.currentMessage.subject=text;

                        int key=this.templates.add(this.currentMessage);

                        if(this.templatesList!=null){
                            this.templatesList.insertItem(text,null,key);
                        }

                        this.showMessage("Template created", true);

                    }else{
                        this.showMessage("Enter message",false);
                    }
                }

            }else if(cmd==Commands.saveCommand){
                if(text!=null && text.length() > 0){
                    // The composer is popped without being shown, so the result alert opens over
                    // the templates list and OK returns there. Example: history ends in templates
                    // list with the composer current; after the pop the list is current and the
                    // alert is pushed above it.
                    this.popScreen(false);

                    boolean saved=false;
                    int selected,selectedValue;

                    // pendingCommand was set by the templates list. Edit deletes the selected
                    // template, adds the new text under a new key and writes that key into the
                    // same row with replaceItem. Create only adds. If the delete fails, nothing is
                    // saved and the failure alert follows.
                    if(this.pendingCommand==Commands.editCommand){
                        selected=this.templatesList.getSelectedIndex();
                        selectedValue=this.templatesList.getItemValue(selected);

                        if(this.templates.delete(selectedValue)){
                            this.currentMessage.subject=text;
                            int key=this.templates.add(this.currentMessage);
                            this.templatesList.replaceItem(key,selected,text,null);
                            saved=true;
                        }
                    }else if(this.pendingCommand==Commands.createNewCommand){

                        this.currentMessage.subject=text;
                        int key=this.templates.add(this.currentMessage);
                        // A key of -1 is treated as failure, and then no row is inserted.
                        if(key!=-1){
                            this.templatesList.insertItem(text, null, key);
                            saved=true;
                        }
                    }

                    if(saved){
                        this.showMessage("Template saved",true);
                    }else {
                        this.showMessage("Saved failed",true);
                    }
                }else{
                    this.showMessage("Enter message",false);
                }
            }else if(cmd==Commands.saveAsDraftCommand){
                if(text!=null && text.length() > 0){

                    // Drafts are refused once 50 exist. The row goes into the drafts list only if
                    // it is already built; otherwise loadDrafts reads the record when the list is
                    // first opened.
                    if(this.drafts.count()<50){

                        this.currentMessage.subject=text;
                        int key=this.drafts.add(this.currentMessage);

                        this.refreshMainMenu(5);

                        if(this.draftsList!=null){
                            this.draftsList.appendItem(text,null,key);
                        }

                        this.showMessage("Draft created",true);

                    }else{
                        this.showMessage("Drafts full",false);
                    }
                }else{
                    this.showMessage("Enter message",false);
                }
            }else {
                // The remaining commands all need text first. The text is stored in currentMessage
                // before a recipient picker opens, so the send command there can use it.
                if(text==null || text.length()==0){
                    this.showMessage("Enter message",false);
                    return;
                }

                this.currentMessage.subject=text;

                if(cmd==Commands.contactsCommand){
                    this.showContacts(0);
                    this.pushScreen(this.contactsScreen,true);
                }else if(cmd==Commands.selectGroupCommand){
                    this.showGroupsPicker();
                    this.pushScreen(this.groupPicker,true);
                }else if(cmd==Commands.enterNumberCommand){
                    // The form's current numbers are taken out of recipients before it shows,
                    // because every command on the number form adds its filled fields back.
                    this.dropNumberFormRecipients();
                    this.pushScreen(this.numberForm,true);
                }
            }

//---------------------------- name box ---------------------------------------------------
        }else if(displayable==this.nameForm){

            // Back is caught by the first branch of commandAction, so this branch only sees OK. An
            // empty name shows an alert and keeps the form open.
            String name=this.nameForm.getText();

            if(name!=null && cmd==Commands.okCommand && name.length()>0){

                this.handleGroupName(name);

            }else{
                this.showMessage("Enter name",false);
            }

//---------------------------- contacts screen ---------------------------------------------------
        }else if(displayable==this.contactsScreen){
            // More than 20 recipient pages block every command on this screen. The wording depends
            // on whether a group is being built (kinds 10 and 11) or a message is being sent.
            if(this.recipients.pageCount()>20){
                if(this.pendingKind==11 || this.pendingKind==10){
                    this.showMessage("A group can only contain 100 members or less.",false);
                }else{
                    this.showMessage("Message can only be sent to 100 recipients or less.",false);
                }
                return;
            }

            if(cmd==Commands.sendCommand){

                if(this.recipients.hasPages()){

                    // If the message has no text yet, the composer opens so the user can type it
                    // before sending.
                    if(this.currentMessage!=null && this.currentMessage.subject.length()>0){
                        this.confirmSend(this.currentMessage);
                    }else{
                        this.pushScreen(this.messageBox,true);
                    }

                }else{
                    this.showMessage("Select contact(s)",false);
                }

            }else if(cmd==Commands.selectGroupCommand){
                this.showGroupsPicker();
                this.pushScreen(this.groupPicker,true);
            }else if(cmd==Commands.enterNumberCommand){
                this.dropNumberFormRecipients();
                this.pushScreen(this.numberForm,true);
            }else if(cmd==Commands.saveAsGroupCommand){

                if(this.recipients.hasPages()){
                    // Kind 12 marks a group saved from the contact picker; handleGroupName saves
                    // it as soon as the name is accepted.
                    this.startGroup(12);
                }else{
                    this.showMessage("Select contact(s)",false);
                }

            }else if(cmd==Commands.messageRecipientsCommand){

                if(this.recipients.hasPages()){

                    this.showRecipients(12);
                    this.pushScreen(this.recipientsList,true);

                }else{
                    this.showMessage("Select contact(s)",false);
                }
            }else if(cmd==Commands.saveCommand){

                if(!this.recipients.hasPages()){
                    this.showMessage("Select contact(s)",false);
                    return;
                }

                // For a new group (11) or an edited one (10), history is rebuilt as main menu then
                // groups screen without showing either, and then the group is saved. The result
                // alert is pushed on top, so OK returns to the groups screen. Other kinds do
                // nothing on save here.
                if(this.pendingKind==11){

                    this.contactsScreen.clear();

                    this.clearScreens();

                    this.pushScreen(this.mainMenu,false);
                    this.pushScreen(this.groupsScreen,false);

                    this.saveNewGroup();

                }else if(this.pendingKind==10){

                    this.contactsScreen.clear();

                    this.clearScreens();

                    this.pushScreen(this.mainMenu,false);
                    this.pushScreen(this.groupsScreen,false);

                    this.saveExistingGroup();
                }
            }


//---------------------------- number form ---------------------------------------------------
        }else if(displayable==this.numberForm){

            // Counts the filled fields among the three number fields created by ensureNumberForm.
            int formSize=0;

            for(int i=0; i<3;i++){
                NumberField nf=(NumberField)this.numberForm.getItem(i);

                if(nf.getValue().length()>0){
                    formSize++;
                }
            }

            // Example: 19 pages already chosen plus 2 filled fields gives 21, which is refused
            // before any number is added.
            if(formSize+recipients.pageCount()>20){
                this.showMessage("Message can only be sent to 100 recipients or less.",false);
                return;
            }

            // Each filled field becomes a recipient whose name is resolved from the number. The
            // loop stops once formSize counts down to zero, so empty fields after the last filled
            // one are not read.
            for(int i=0; i<3 && formSize>0;i++){

                NumberField nf=(NumberField)this.numberForm.getItem(i);

                String text1=nf.getValue();

                if(text1!=null && text1.length()>0){

                    Account acc=new Account();
                    acc.setNumber(text1);
                    acc.setName(contactLoader.resolveName(text1));
                    this.recipients.addPage(acc);

                    --formSize;
                }
            }

            if(cmd==Commands.messageRecipientsCommand){

                if(this.recipients.hasPages()){
                    this.showRecipients(-1);
                    this.pushScreen(this.recipientsList,true);
                }else{
                    this.showMessage("Enter number",false);
                }
            }else if(cmd==Commands.selectGroupCommand){
                this.showGroupsPicker();
                this.pushScreen(this.groupPicker,true);
            }else if(cmd==Commands.contactsCommand){
                this.showContacts(0);
                this.pushScreen(this.contactsScreen,true);
            }else if(cmd==Commands.sendCommand){
                if(this.recipients.hasPages()){

                    if(this.currentMessage!=null && this.currentMessage.subject.length()>0){
                        this.confirmSend(this.currentMessage);
                    }else{
                        this.pushScreen(this.messageBox,true);
                    }

                }else{
                    this.showMessage("Enter number",false);
                }
            }

//---------------------------- groups screen and list   ---------------------------------------------------
        }else if(displayable==this.groupsScreen || displayable==this.groupPicker){

            if(cmd==Commands.viewMembersCommand){

//---------------------------- view members ---------------------------------------------------

                ValuedList list=(ValuedList)displayable;

                // Works for both the groups list and the picker. The focused row's value is the
                // group record key, and the form lists the first label of every member, one per
                // line.
                int focused=list.getFocusedIndex();
                int value=list.getItemValue(focused);

                Form2 form=new Form2(list.getItemText(focused),AppContext.baseStyle);
                form.setTitle(list.getItemText(focused),AppContext.groupsStyle);

                form.addCommand(Commands.backCommand);

                StringBuffer buf=new StringBuffer();

                byte[] bytes=this.groupStore.getRecord(value);

                Page page=new Page();
                page.deserialize(bytes);

                int size=page.pages.length;

                for(int i=0; i<size; i++){
                    buf.append(page.pages[i].getLabels()[0]);
                    buf.append("\n");
                }

                form.addString(buf.toString().trim());

                this.pushScreen(form,true);

            }else if(displayable==this.groupsScreen){

                if(cmd==Commands.createCommand){

                    // Create starts a fresh recipient set and prepares the contact picker for
                    // group building (kind 3), emptied. It then opens the name form with kind 11;
                    // handleGroupName decides whether the picker follows.
                    this.resetRecipients();

                    this.showContacts(3);

                    this.contactsScreen.clear();

                    this.startGroup(11);

                }else if(cmd==Commands.editCommand){

                    // Kind 10 is set before the selection check, so the name form and the contact
                    // picker know an existing group is being edited. The group's members go into
                    // recipients, the recipients list is built with save commands (kind 3) and
                    // titled with the group name, and the name form is prefilled with that name.
                    this.pendingKind=10;

                    int selected=this.groupsScreen.getSelectedIndex();

                    if(selected!=-1){

                        int key=this.groupsScreen.getItemValue(selected);

                        this.resetRecipients();

                        String label=this.groupsScreen.getItemText(selected);

                        byte[] data=this.groupStore.getRecord(key);

                        Page page=new Page();
                        page.deserialize(data);

                        this.recipients.addAllPages(page.pages);

                        this.showRecipients(3);
                        this.recipientsList.setTitle(label, AppContext.formStyle);

                        this.showGroupNameForm("Group Name", label);

                        this.pushScreen(this.nameForm,true);
                    }

                }else if(cmd==Commands.deleteCommand){
                    this.showConfirmDialog(3,cmd, "Delete group?");
                }

                // Send to a group. resetComposer drops the old picker, so showGroupsPicker builds
                // a new one from the store, and the matching row is ticked by its label. The group
                // page is added as a saved recipient, and the composer opens with send already
                // available.
                if(cmd==Commands.sendCommand){

                    this.resetComposer();

                    this.messageBox.addCommand(Commands.sendCommand);

                    this.resetRecipients();

                    int selected=this.groupsScreen.getSelectedIndex();

                    this.showGroupsPicker();

                    int idx=this.groupPicker.indexOf(this.groupsScreen.getItemText(selected));

                    this.groupPicker.setItemSelected(idx,true);

                    int key=this.groupsScreen.getItemValue(selected);

                    byte[] bytes=this.groupStore.getRecord(key);

                    Page page=new Page();
                    page.deserialize(bytes);

                    this.recipients.addSaved(page);

                    this.pushScreen(this.messageBox,true);
                }

            }else if(displayable==this.groupPicker){

                // recipients is null after onSendResult, so it is recreated before any count is
                // read.
                if(this.recipients == null){
                    this.resetRecipients();
                }

                // Same 20-page limit as on the contact picker.
                if(this.recipients.pageCount()>20){
                    this.showMessage("Message can only be sent to 100 recipients or less.",false);
                    return;
                }

                if(cmd==Commands.sendCommand){
                    if(this.recipients.hasPages()){

                        if(this.currentMessage!=null && this.currentMessage.subject.length()>0){
                            this.confirmSend(this.currentMessage);
                        }else{
                            this.pushScreen(this.messageBox,true);
                        }

                    }else{
                        this.showMessage("Select group(s)",false);
                    }

                }else if(cmd==Commands.messageRecipientsCommand){
                    if(this.recipients.hasPages()){
                        this.showRecipients(-1);
                        this.pushScreen(this.recipientsList,true);
                    }else{
                        this.showMessage("Select group(s)",false);
                    }
                }else if(cmd==Commands.contactsCommand){
                    this.showContacts(0);
                    this.pushScreen(this.contactsScreen,true);
                }else if(cmd==Commands.enterNumberCommand){
                    this.dropNumberFormRecipients();
                    this.pushScreen(this.numberForm,true);
                }
            }
//---------------------------- recipients ---------------------------------------------------
        }else if(displayable==this.recipientsList){

            // The row is removed first and then the matching recipient. A row value is a group key
            // for group rows, a contact index for contact rows, and -1 for rows with no key, which
            // are handled as typed numbers. When a value is present, isTagged decides between
            // group and contact.
            if(cmd==Commands.removeCommand){

                int selected=this.recipientsList.getSelectedIndex();
                String text=this.recipientsList.getItemText(selected);
                int value=this.recipientsList.getItemValue(selected);

                this.recipientsList.removeItemWithValue(selected, value);

                if(value!=-1){

                    // Removing a group also unticks it in the picker, found there by its label.
                    if(this.recipients.isTagged(text)){
                        byte[] bytes=this.groupStore.getRecord(value);

                        Page page=new Page();
                        page.deserialize(bytes);

                        this.recipients.removeSaved(page);

                        if(this.groupPicker!=null){
                            int idx=this.groupPicker.indexOf(page.label);
                            if(idx!=-1){
                                this.groupPicker.setItemSelected(idx,false);
                            }
                        }
                    }else{
                        // The contact picker is unticked through the same index, and focus goes
                        // back to its first item.
                        Account acc=this.contactLoader.entryAt(value);
                        this.recipients.removePage(acc);

                        if(this.contactsScreen!=null){
                            this.contactsScreen.setItemSelected(value,false);
                            this.contactsScreen.setFocus(0);
                        }
                    }

                }else{

                    // A typed number is matched with an account built from the text for both
                    // arguments. Any number field holding the same text is cleared, so the form
                    // does not add it back.
                    Account acc=new Account(text,text);
                    this.recipients.removePage(acc);

                    if(this.numberForm!=null){
                        for(int i=0; i<3;i++){
                            NumberField nf=(NumberField)this.numberForm.getItem(i);
                            if(nf.getValue().equals(text)){
                                nf.setValue("");
                            }
                        }
                    }
                }

            }else if (cmd==Commands.sendCommand && this.recipients.hasPages()){

                if(this.currentMessage!=null && this.currentMessage.subject.length()>0){
                    this.confirmSend(this.currentMessage);
                }else{
                    this.pushScreen(this.messageBox,true);
                }

            }else if(cmd==Commands.contactsCommand){

                // When editing a group (kind 10), the contact picker is switched to group
                // building, emptied and preselected with every current recipient; otherwise it
                // opens for messaging.
                if(this.pendingKind==10){
                    this.showContacts(3);
                    this.contactsScreen.clear();
                    this.contactsScreen.setSelected(this.recipients.allPages());
                }else{
                    this.showContacts(0);
                }

                this.pushScreen(this.contactsScreen,true);

            }else if(cmd==Commands.selectGroupCommand){
                this.showGroupsPicker();
                this.pushScreen(this.groupPicker,true);
            }else if(cmd==Commands.enterNumberCommand){
                this.dropNumberFormRecipients();
                this.pushScreen(this.numberForm,true);
            }else if(cmd==Commands.saveCommand){

                // Save appears on the kind 3 recipients list during group editing. It saves the
                // group with main menu and groups screen as the only history below the result
                // alert.
                this.clearScreens();

                this.pushScreen(this.mainMenu,false);
                this.pushScreen(this.groupsScreen,false);

                this.saveExistingGroup();

            }else if(cmd==Commands.saveAsGroupCommand && this.recipients.hasPages()){
                // Kind 9 makes handleGroupName save the new group directly from the current
                // recipients.
                this.startGroup(9);
            }

//---------------------------- inbox screen ---------------------------------------------------
        }else if(displayable==this.inboxList){
            // The selection is set again on the list; openInboxItem and the inbox detail screen
            // later read it through getStoredSelectedIndex. Recipients are reset so replies and
            // saved groups start empty.
            int selected=this.inboxList.getSelectedIndex();
            int selectedValue;

            this.inboxList.setSelectedIndex(selected);

            this.resetRecipients();

            if(cmd==ValuedList.selectCommand){

                this.openInboxItem();

            }else{

                selectedValue=this.inboxList.getItemValue(selected);

                if(cmd==Commands.saveAsGroupCommand){
                    // markRead returns the message and marks it read. Its sender and recipients
                    // are copied into recipients before the name form opens with kind 1.
                    Message2 msg=this.inbox.markRead(selectedValue);
                    this.inbox.addRecipientsTo(msg,this.recipients);

                    this.startGroup(1);
                }

                if(cmd==Commands.deleteCommand){
                    this.showConfirmDialog(1,cmd, "Delete item?");
                }else if(cmd==Commands.replyAllCommand){
                    this.replyAll(1,selectedValue);
                }else if(cmd==Commands.replySenderCommand){
                    this.replySender(selectedValue);
                }else if(cmd==Commands.replySomeCommand){
                    this.replySome(selectedValue);
                }else if(cmd==Commands.forwardCommand){
                    // Forward copies only the text into a fresh composer; composeText refuses text
                    // longer than the 250-character composer limit.
                    this.composeText(this.inbox.markRead(selectedValue).subject);
                }else if(cmd==Commands.deleteAllCommand){
                    this.showConfirmDialog(1,cmd, "Delete all items?");
                }
            }

//---------------------------- outbox screen --------------------------------------------------------------------------
        }else if(displayable==this.outboxList){

            int selected=this.outboxList.getSelectedIndex();
            int selectedValue=this.outboxList.getItemValue(selected);

            this.resetRecipients();

            if(cmd==ValuedList.selectCommand){

                // Opening an item builds the outbox detail screen from the message's display
                // string, which uses the contact loader for names.
                this.showItemDetail(2,"Outbox",this.outbox.getMessage(selectedValue).toDisplayString(this.contactLoader));

            }else if(cmd==Commands.resendCommand){
                // Kinds 2 (list) and 14 (detail) are handled alike in the confirm branch, except
                // that 14 also pops the detail screen.
                this.showConfirmDialog(2,cmd, "Resend?");
            }else if(cmd==Commands.deleteCommand){
                this.showConfirmDialog(2,cmd, "Delete item?");
            }else if(cmd==Commands.deleteAllCommand){
                this.showConfirmDialog(2,cmd, "Delete all items?");
            }
//---------------------------- sent screen ---------------------------------------------------
        }else if(displayable==this.sentList){

            int selected=this.sentList.getSelectedIndex();
            int selectedValue=this.sentList.getItemValue(selected);

            this.resetRecipients();

            if(cmd==ValuedList.selectCommand){

                this.showItemDetail(4,"Sent Item", this.sentItems.getMessage(selectedValue).toDisplayString(this.contactLoader));

            }else if(cmd==Commands.forwardCommand){
                this.composeText(this.sentItems.getMessage(selectedValue).subject);
            }else if(cmd==Commands.replyAllCommand){
                this.replyAll(4,selectedValue);
            }else if(cmd==Commands.saveAsGroupCommand){
                Message2 msg=this.sentItems.getMessage(selectedValue);
                this.sentItems.addRecipientsTo(msg,this.recipients);

                this.startGroup(4);

            }else if(cmd==Commands.resendCommand){
                // Kinds 4 (list) and 15 (detail) share one path in the confirm branch; resending
                // from sent items leaves the sent record in place.
                this.showConfirmDialog(4,cmd, "Resend?");
            }else if(cmd==Commands.deleteCommand){
                this.showConfirmDialog(4,cmd, "Delete item?");
            }else if(cmd==Commands.deleteAllCommand){
                this.showConfirmDialog(4,cmd, "Delete all items?");
            }
//---------------------------- inbox item screen ---------------------------------------------------
        }else if(displayable==this.inboxItem){

            // Uses the index stored when this item was opened from the inbox list, not the list's
            // live focus.
            int selected=this.inboxList.getStoredSelectedIndex();
            int selectedValue=this.inboxList.getItemValue(selected);

            this.resetRecipients();

            if(cmd==Commands.saveAsGroupCommand){

                Message2 msg=this.inbox.markRead(selectedValue);
                this.inbox.addRecipientsTo(msg,this.recipients);

                this.startGroup(1);

            }else if(cmd==Commands.replyAllCommand){
                this.replyAll(1,selectedValue);
            }else if(cmd==Commands.replySenderCommand){
                this.replySender(selectedValue);
            }else if(cmd==Commands.replySomeCommand){
                this.replySome(selectedValue);
            }else if(cmd==Commands.forwardCommand){
                this.composeText(this.inbox.markRead(selectedValue).subject);
            }else if(cmd==Commands.deleteCommand){
                // Kind 13 makes the delete confirmation also pop this detail screen after the
                // message is removed.
                this.showConfirmDialog(13,cmd, "Delete item?");
            }
//---------------------------- outbox item screen ---------------------------------------------------
        }else if(displayable==this.outboxItem){

            if(cmd==Commands.resendCommand){
                this.showConfirmDialog(14,cmd, "Resend?");
            }else if(cmd==Commands.deleteCommand){
                this.showConfirmDialog(14,cmd, "Delete item?");
            }
//---------------------------- sent item screen ---------------------------------------------------
        }else if(displayable==this.sentItem){

            int selected=this.sentList.getSelectedIndex();
            int selectedValue=this.sentList.getItemValue(selected);

            this.resetRecipients();

            if(cmd==Commands.resendCommand){
                this.showConfirmDialog(15,cmd, "Resend?");
            }else if(cmd==Commands.saveAsGroupCommand){

                Message2 msg=this.sentItems.getMessage(selectedValue);
                this.sentItems.addRecipientsTo(msg,this.recipients);

                this.startGroup(4);

            }else if(cmd==Commands.forwardCommand){
                this.composeText(this.sentItems.getMessage(selectedValue).subject);
            }else if(cmd==Commands.replyAllCommand){
                this.replyAll(4,selectedValue);
            }else if(cmd==Commands.deleteCommand){
                this.showConfirmDialog(15,cmd, "Delete item?");
            }

//---------------------------- draft item ---------------------------------------------------
        }else if(displayable==this.draftsList){

            int selected=this.draftsList.getSelectedIndex();
            int selectedValue=this.draftsList.getItemValue(selected);

            // Opening a draft moves it back into the composer. The record is deleted from the
            // store and the list, and back to the drafts list re-saves any text left. Recipients
            // stored with the draft are restored, and send and recipients commands are added only
            // when there are some.
            if(cmd==List.selectCommand){

                this.resetComposer();
                this.resetRecipients();

                this.currentMessage=this.drafts.getMessage(selectedValue);

                this.messageBox.setString(this.currentMessage.subject);

                this.draftsList.removeItemWithValue(selected,selectedValue);
                this.drafts.delete(selectedValue);

                this.refreshMainMenu(5);

                this.drafts.addRecipientsTo(this.currentMessage,this.recipients);

                if(this.recipients.hasPages()){
                    this.messageBox.addCommand(Commands.sendCommand);
                    this.messageBox.addCommand(Commands.messageRecipientsCommand);
                }

                this.pushScreen(this.messageBox,true);

            }else if(cmd==Commands.deleteCommand){
                this.showConfirmDialog(5,cmd, "Delete item?");
            }else if(cmd==Commands.deleteAllCommand){
                this.showConfirmDialog(5,cmd, "Delete all items?");
            }
//---------------------------- template item ---------------------------------------------------
        }else if(displayable==this.templatesList){

            // selectedValue stays -1 when the list is empty.
            int selectedValue=-1;

            if(this.templatesList.getItemCount()>0){
                int selected=this.templatesList.getSelectedIndex();
                selectedValue=this.templatesList.getItemValue(selected);
            }

            // Use starts a new message with the template text. The template commands are removed,
            // so this text cannot be saved back as a template from the composer.
            if(cmd==Commands.useCommand){

                this.resetComposer();
                this.resetRecipients();

                String subject=this.templates.getMessage(selectedValue).subject;

                this.messageBox.setString(subject);
                this.messageBox.removeCommand(Commands.useTemplateCommand);
                this.messageBox.removeCommand(Commands.saveAsTemplateCommand);
                this.pushScreen(this.messageBox,true);

            }else if (cmd==Commands.editCommand || cmd==Commands.createNewCommand) {

                // Edit and create switch a fresh composer into template mode. Recipient, draft and
                // template commands are removed and save is added, and pendingCommand tells the
                // composer's save branch which of the two to perform. Create is refused at 25
                // templates.
                this.resetComposer();

                if(cmd==Commands.createNewCommand){

                    if(this.templates.count()>=25){
                        this.showMessage("Templates full",false);
                        return;
                    }

                }else{

                    // show template text in msg box
                    Message2 msg=this.templates.getMessage(selectedValue);

                    this.messageBox.setString(msg.subject);
                }

                this.pendingCommand=cmd;

                this.messageBox.removeCommand(Commands.contactsCommand);
                this.messageBox.removeCommand(Commands.selectGroupCommand);
                this.messageBox.removeCommand(Commands.enterNumberCommand);

                this.messageBox.removeCommand(Commands.saveAsDraftCommand);
                this.messageBox.removeCommand(Commands.useTemplateCommand);
                this.messageBox.removeCommand(Commands.saveAsTemplateCommand);
                this.messageBox.addCommand(Commands.saveCommand);

                this.pushScreen(this.messageBox,true);

            }else if (cmd==Commands.deleteCommand) {
                this.showConfirmDialog(6,cmd, "Delete item?");
            }else if (cmd==Commands.deleteAllCommand) {
                this.showConfirmDialog(6,cmd, "Delete all items?");
            }else if (cmd==List.selectCommand) {

                // Reached when the list was opened through useTemplateCommand, which sets this
                // select command. The text replaces the composer content, and popping returns to
                // that same composer.
                Message2 msg=this.templates.getMessage(selectedValue);

                this.messageBox.setString(msg.subject);

                this.messageBox.removeCommand(Commands.useTemplateCommand);
                this.messageBox.removeCommand(Commands.saveAsTemplateCommand);

                this.popScreen(true);
            }

//---------------------------- new message alert ---------------------------------------------------
        }else if(displayable==this.newMessageAlert){

            boolean saved=false;

            if(cmd==Commands.showCommand){

                // Text in an open composer is kept as a draft, with the current recipients, before
                // the screens are cleared. At 50 drafts, the record in the last row of the drafts
                // list is deleted first.
                if(this.messageBox!=null){

                    String text=this.messageBox.getString();

                    if(text!=null && text.length()>0){

                        if(this.drafts.count() >= 50){
                            this.loadDrafts();
                            this.drafts.delete(this.draftsList.lastValue());
                        }

                        Account[] recip=null;

                        if(this.recipients!=null){
                            recip=this.recipients.allPages();
                        }

                        Message2 msg=new Message2();
                        msg.subject=text;
                        msg.recipients=new Account[recip.length];
                        msg.recipients=recip;

                        int key=this.drafts.add(msg);

                        saved=(key!=-1);

                        this.refreshMainMenu(5);


                        // The drafts list is dropped, so the next visit reloads it from the store
                        // with this draft included.
                        this.draftsList=null;
                    }
                }

                this.newMessageAlert=null;

                // History is rebuilt as main menu, then inbox list.
                this.clearScreens();

                this.pushScreen(this.mainMenu,false);

                // With exactly one unread message it is opened directly: the inbox list is pushed
                // unseen, and openInboxItem shows the detail using index 0, which onSmsReceived
                // selected. Otherwise the inbox list itself is shown.
                if(this.inbox.getUnreadCount()==1){
                    this.pushScreen(this.inboxList,false);

                    this.resetRecipients();
                    this.openInboxItem();
                }else{
                    this.pushScreen(this.inboxList,true);
                }

                if(saved){

                    // The saved-to-drafts notice is shown for 2000 ms over the current screen and
                    // is not put into history.
                    AlertScreen savedAlert=new AlertScreen(null,this);
                    savedAlert.setTextWithStyle("Message saved to drafts",AppContext.baseStyle);
                    savedAlert.setAlertType(AlertType.INFO);
                    savedAlert.setImage(this.successIcon);
                    savedAlert.setTimeout(2000);
                    AppContext.show(this.display,savedAlert);
                }
            }
//---------------------------- alert screen ---------------------------------------------------
        }else if(displayable==this.alertScreen){

            // OK on a result alert returns to the screen beneath it. Exit comes from
            // showConfirmMessage alerts and closes the application.
            if(cmd==Commands.okCommand || cmd==AlertScreen2.okCommand){

                this.popScreen(true);

            }else if(cmd==Commands.exitCommand){
                this.cleanup(false);
            }

        }else if(displayable==this.confirmAlert){
            // Cancel returns to the screen that opened the dialog. Confirm runs the action
            // recorded in pendingCommand and pendingKind by showConfirmDialog.
            if(cmd==Commands.cancelCommand){

                this.popScreen(true);

            }else if(cmd==Commands.confirmCommand){

                if(this.pendingCommand==Commands.exitCommand){

                    this.cleanup(false);

                }else if(this.pendingCommand==Commands.deleteAllCommand){

                    // Delete all for the inbox first clears the selected mark, deletes every
                    // listed record, sets the unread count to zero, empties the list with rebuild
                    // and updates the inbox row of the menu.
                    if(this.pendingKind==1){

                        int selected=this.inboxList.getSelectedIndex();
                        this.inboxList.setItemSelected(selected,false);

                        int num=this.inboxList.getItemCount();
                        int value;

                        for(int i=0; i<num;i++){
                            value=this.inboxList.getItemValue(i);
                            this.inbox.deleteRecord(value);
                        }

                        this.inbox.unreadCount=0;
                        this.inboxList.rebuild();
                        this.refreshMainMenu(1);

                    }else if(this.pendingKind==4){

                        int value;
                        int num=this.sentList.getItemCount();

                        for(int i=0; i<num;i++){
                            value=this.sentList.getItemValue(i);
                            this.sentItems.delete(value);
                        }

                        // Rows are cleared in one step with rebuild after every record is deleted,
                        // because the loop still reads row values while it runs.
                        this.sentList.rebuild();
                        this.refreshMainMenu(4);

                    }else if(this.pendingKind==2){

                        int value;
                        int num=this.outboxList.getItemCount();

                        for(int i=0; i<num;i++){
                            value=this.outboxList.getItemValue(i);
                            this.outbox.delete(value);
                        }

                        this.outboxList.rebuild();
                        this.refreshMainMenu(2);

                    }else if(this.pendingKind==6){

                        int value;

                        int num=this.templatesList.getItemCount();

                        for(int i=0; i<num;i++){
                            value=this.templatesList.getItemValue(i);
                            this.templates.delete(value);
                        }

                        this.templatesList.rebuild();

                    }else if(this.pendingKind==5){

                        int value;
                        int num=this.draftsList.getItemCount();

                        for(int i=0; i<num;i++){
                            value=this.draftsList.getItemValue(i);
                            this.drafts.delete(value);
                        }

                        this.draftsList.rebuild();

                        this.refreshMainMenu(5);
                    }

                    // One pop goes from the dialog back to the list it was opened from.
                    this.popScreen(true);

                }else if (this.pendingCommand==Commands.deleteCommand){
                    if(this.pendingKind==1 || this.pendingKind==13){

                        int selected=this.inboxList.getSelectedIndex();
                        this.inboxList.setItemSelected(selected,false);

                        int value=this.inboxList.getItemValue(selected);

                        // Inbox records are removed through dismiss; the row goes too, and the
                        // menu label is refreshed with the new counts.
                        this.inbox.dismiss(value);

                        this.inboxList.removeItemWithValue(selected, value);

                        this.refreshMainMenu(1);

                        // From the detail screen (13), the item is popped unseen so the final pop
                        // shows the inbox list. Example: with history main menu, inbox list, item
                        // and the dialog current, the first pop makes the item current and the
                        // second shows the list.
                        if(this.pendingKind==13){
                            this.popScreen(false);
                        }
                    }

                    if(this.pendingKind==2 || this.pendingKind==14){

                        int selected=this.outboxList.getSelectedIndex();
                        int value=this.outboxList.getItemValue(selected);

                        this.outbox.delete(value);

                        this.outboxList.removeItemWithValue(selected, value);

                        this.refreshMainMenu(2);

                        if(this.pendingKind==14){
                            this.popScreen(false);
                        }
                    }else if(this.pendingKind==4 || this.pendingKind==15){

                        int selected=this.sentList.getSelectedIndex();
                        int value=this.sentList.getItemValue(selected);

                        this.sentItems.delete(value);

                        this.sentList.removeItemWithValue(selected, value);

                        this.refreshMainMenu(4);

                        if(this.pendingKind==15){
                            this.popScreen(false);
                        }
                    }else if(this.pendingKind==3){

                        // Kind 3 deletes the selected group record and its row on the groups
                        // screen.
                        int selected=this.groupsScreen.getSelectedIndex();
                        int value=this.groupsScreen.getItemValue(selected);

                        this.groupStore.deleteRecord(value);

                        this.groupsScreen.removeItemWithValue(selected, value);
                    }else if(this.pendingKind==6){

                        int selected=this.templatesList.getSelectedIndex();
                        int value=this.templatesList.getItemValue(selected);

                        this.templatesList.removeItemWithValue(selected, value);
                        this.templates.delete(value);
                    }else if(this.pendingKind==5){

                        int selected=this.draftsList.getSelectedIndex();
                        int value=this.draftsList.getItemValue(selected);

                        this.draftsList.removeItemWithValue(selected, value);
                        this.drafts.delete(value);

                        this.refreshMainMenu(5);
                    }

                    this.popScreen(true);

                }else if (this.pendingCommand==Commands.resendCommand){
                    // Resending from the outbox takes the message out of the outbox, since
                    // onSendResult stores it again in sent items or the outbox. From sent items
                    // the record stays. Recipients, already reset by the list handler, are
                    // refilled from the stored message.
                    if(this.pendingKind==2 || this.pendingKind==14){

                        int selected=this.outboxList.getSelectedIndex();
                        int value=this.outboxList.getItemValue(selected);

                        this.currentMessage=this.outbox.getMessage(value);

                        this.outbox.delete(value);

                        this.outboxList.removeItemWithValue(selected, value);

                        this.refreshMainMenu(2);

                        this.outbox.addRecipientsTo(this.currentMessage,this.recipients);

                    }else if(this.pendingKind==4 || this.pendingKind==15){

                        int selected=this.sentList.getSelectedIndex();
                        int value=this.sentList.getItemValue(selected);

                        this.currentMessage=this.sentItems.getMessage(value);

                        this.sentItems.addRecipientsTo(this.currentMessage,this.recipients);
                    }

                    // Detail screens need an extra pop. The last pop leaves the list current
                    // without showing it, and confirmSend then shows its own notice or sends
                    // directly.
                    if(this.pendingKind==15 || this.pendingKind==14){
                        this.popScreen(false);
                    }

                    this.popScreen(false);
                    this.confirmSend(this.currentMessage);
                }
            }

            // commands of the registration prompt
            if (cmd==Commands.exitCommand){
                // Exit from the registration prompt closes every store and ends the application.
                this.cleanup(false);

            }else if(cmd==Commands.sendCommand) {
                this.showAlert("Sending...");
                // The registration send uses the flag true and no Message2, going to the server
                // address cached at startup; the progress alert is not put into history.
                this.smsListener.sendSms(true,this.serverAddress,null);
            }
        }
//----------------------------------------------------------------------------------------------
    }

//----------------------------------------------------------------------------------------------
    /**
     * Builds the main menu list.
     */
    private void buildMainMenu(){
        // Rows are always appended, and their order fixes the indices that commandAction and
        // refreshMainMenu rely on.
        if(this.mainMenu==null){
            this.mainMenu=new List("", Choice.IMPLICIT, AppContext.listStyle);
            this.mainMenu.setTitle("",AppContext.emptyStyle);
        }

        this.mainMenu.appendItem("New Message",null,AppContext.activeStyle);

        StringBuffer buf;

        int total=this.inbox.count();

        // The inbox label shows unread over total; for example, 2 unread of 7 gives "Inbox (2/7)".
        // An empty store gets the inactive style.
        if(total<=0){
            this.mainMenu.appendItem("Inbox",null,AppContext.inactiveStyle);
        }else{
            buf=new StringBuffer();
            buf.append("Inbox (");
            buf.append(this.inbox.unreadCount);
            buf.append("/");
            buf.append(total);
            buf.append(')');

            this.mainMenu.appendItem(buf.toString(),null,AppContext.activeStyle);
        }

        total=this.outbox.count();

        if(total<=0){
            this.mainMenu.appendItem("Outbox",null,AppContext.inactiveStyle);
        }else{
            buf=new StringBuffer();
            buf.append("Outbox (");
            buf.append(total);
            buf.append(')');

            this.mainMenu.appendItem(buf.toString(),null,AppContext.activeStyle);
        }

        this.mainMenu.appendItem("Groups",null,AppContext.activeStyle);

        // Sent items and drafts change only their style and never show a count.
        if(this.sentItems.count()==0){
            this.mainMenu.appendItem("Sent Items",null,AppContext.inactiveStyle);
        }else{
            this.mainMenu.appendItem("Sent Items",null,AppContext.activeStyle);
        }

        if(this.drafts.count()==0){
            this.mainMenu.appendItem("Drafts",null,AppContext.inactiveStyle);
        }else{
            this.mainMenu.appendItem("Drafts",null,AppContext.activeStyle);
        }

        this.mainMenu.appendItem("Templates",null,AppContext.activeStyle);
        this.mainMenu.appendItem("Help",null,AppContext.activeStyle);

        this.mainMenu.addCommand(Commands.exitCommand);
    }

    /**
     * Refreshes labels and availability of inbox, outbox,
     * sent items, or drafts on the main menu.
     */
    private void refreshMainMenu(int type){

        // type is the main menu row to update (1 inbox, 2 outbox, 4 sent, 5 drafts). When another
        // row is selected, selection and focus move to row 0 while the target row is replaced, and
        // then return to the original row.
        int selected=this.mainMenu.getSelectedIndex(),total;

        if(selected>0){

            this.mainMenu.setItemSelected(0,true);
            this.mainMenu.setFocus(0);
        }

        if(type==1){
            total=this.inbox.count();

            // An empty store's row is removed and inserted again in the inactive style; a
            // non-empty one is rewritten in place with the active style and current count.
            if(total<=0){
                this.mainMenu.removeItem(1);
                this.mainMenu.insertItem(1,"Inbox",null,AppContext.inactiveStyle);
            }else{

                StringBuffer buf=new StringBuffer();
                buf.append("Inbox (");
                buf.append(this.inbox.unreadCount);
                buf.append("/");
                buf.append(total);
                buf.append(')');

                this.mainMenu.setItemContent(1,buf.toString(),null,AppContext.activeStyle);
            }
        }else if(type==2){
            total=this.outbox.count();

            if(total<=0){
                this.mainMenu.removeItem(2);
                this.mainMenu.insertItem(2,"Outbox",null,AppContext.inactiveStyle);
            }else{
                StringBuffer buf=new StringBuffer();
                buf.append("Outbox (");
                buf.append(total);
                buf.append(')');

                this.mainMenu.setItemContent(2,buf.toString(),null,AppContext.activeStyle);
            }
        }else if(type==4){
            if(this.sentItems.count()==0){
                this.mainMenu.removeItem(4);
                this.mainMenu.insertItem(4,"Sent Items",null,AppContext.inactiveStyle);
            }else{
                this.mainMenu.setItemContent(4,"Sent Items",null,AppContext.activeStyle);
            }
        }else if(type==5){
            if(this.drafts.count()==0){
                this.mainMenu.removeItem(5);
                this.mainMenu.insertItem(5,"Drafts",null,AppContext.inactiveStyle);
            }else{
                this.mainMenu.setItemContent(5,"Drafts",null,AppContext.activeStyle);
            }
        }

        // The original row is enabled again before it is reselected and focused through
        // ImageUtils.
        if(selected>0){
            this.mainMenu.setItemEnabled(selected,true);
            this.mainMenu.setItemSelected(selected,true);

            ImageUtils.focusEntry(this.mainMenu,selected);
        }
    }

//----------------------------------------------------------------------------------------------
    /**
     * Lazily initializes the drafts store.
     */
    private void ensureDrafts(){
        // Opens the Drafts store on first call only.
        if(this.drafts==null){
            this.drafts=new MessageStore();
            this.drafts.open("Drafts");
        }
    }

    /**
     * Loads draft entries for presentation.
     */
    private void loadDrafts(){
        // Built once. Later changes go into draftsList directly, and setting it to null forces a
        // reload. Each record's version becomes the item value used as its store key.
        if(this.draftsList==null){
            this.draftsList=new ValuedList(Choice.IMPLICIT,5,"", "empty");
            this.draftsList.setTitle("Drafts",AppContext.draftsStyle);

            byte[][] records=this.drafts.getAll();

            int size=records.length;

            for(int i=0; i<size; i++){
                Message2 msg=new Message2();
                msg.deserialize(records[i]);

                this.draftsList.insertItem(msg.subject,null,msg.version);
            }
        }
    }

//----------------------------------------------------------------------------------------------
    /**
     * Displays the detailed view of an inbox, outbox,
     * or sent item.
     */
    private void showItemDetail(int type, String label, String body){

        // Long titles are cut: a label of 14 or more characters keeps its first 10 plus "...", so
        // a 15-character number becomes 13 characters.
        if(label.length()>13){

            label=label.substring(0,10)+"...";
        }

        // This default form is replaced for types 1, 2 and 4, the types passed in by the callers
        // here. Each gets a new form kept in its field, so commandAction can recognise it.
        Form2 form=new Form2("",AppContext.baseStyle);

        if(type==1){
            this.inboxItem=new Form2("",AppContext.baseStyle);
            this.inboxItem.setTitle(label,AppContext.titleStyle);

            form=this.inboxItem;

        }else if(type==2){
            this.outboxItem=new Form2("",AppContext.baseStyle);
            this.outboxItem.setTitle(label,AppContext.outboxStyle);

            form=this.outboxItem;
        }else if(type==4){
            this.sentItem=new Form2("",AppContext.baseStyle);
            this.sentItem.setTitle(label,AppContext.sentStyle);

            form=this.sentItem;
        }

        form.addStringWithProperties(body,AppContext.bodyStyle);

        form.addCommand(Commands.backCommand);

        // Delete is on every detail form; the other commands depend on the store type.
        form.addCommand(Commands.deleteCommand);

        if(type==1){
            form.addCommand(Commands.replyAllCommand);
            form.addCommand(Commands.replySenderCommand);
            form.addCommand(Commands.replySomeCommand);
            form.addCommand(Commands.saveAsGroupCommand);
            form.addCommand(Commands.forwardCommand);

            this.pushScreen(this.inboxItem,true);

        }else if(type==2){
            form.addCommand(Commands.resendCommand);

            this.pushScreen(this.outboxItem,true);

        }else if(type==4){
            form.addCommand(Commands.resendCommand);
            form.addCommand(Commands.forwardCommand);
            form.addCommand(Commands.saveAsGroupCommand);

            this.pushScreen(this.sentItem,true);
        }
    }

//----------------------------------------------------------------------------------------------
    /**
     * Prepares a new message composition box and clears
     * previous state from the group picker, number entry form
     * and recipients list.
     */
    private void resetComposer(){

        // A new composer with a 250-character limit is built on each call; callers then add or
        // remove commands to suit replies, templates or drafts.
        this.messageBox=new TextBox("Enter Message","",250,TextField.ANY);

        this.messageBox.addCommand(Commands.contactsCommand);
        this.messageBox.addCommand(Commands.selectGroupCommand);
        this.messageBox.addCommand(Commands.enterNumberCommand);
        this.messageBox.addCommand(Commands.saveAsDraftCommand);
        this.messageBox.addCommand(Commands.useTemplateCommand);
        this.messageBox.addCommand(Commands.saveAsTemplateCommand);
        this.messageBox.addCommand(Commands.backCommand);

        // recipients is not touched here. The reply paths fill it before this call and rely on it
        // staying filled.
        this.currentMessage=new Message2();

        // Pickers and forms are dropped, so the next visit rebuilds them empty. The contact picker
        // is reused and only cleared, and pendingKind goes back to 0.
        this.groupPicker=null;
        this.numberForm=null;
        this.recipientsList=null;

        this.pendingKind=0;

        if(this.contactsScreen!=null){
            this.contactsScreen.clear();
        }
    }
//----------------------------------------------------------------------------------------------

    // creates the codec for incoming message payloads
    private void ensureCodec(){
        // The codec gets this controller as host.
        if(this.messageCodec==null){
            this.messageCodec=new MessageCodec(this);
        }
    }

//----------------------------------------------
// inbox items
//----------------------------------------------
    private void ensureInboxStore(){
        if(this.inbox==null){
            this.inbox=new InboxStore(this);
        }
    }

    // builds inbox list screen
    private void loadInbox(){
        // Built once and kept; onSmsReceived appends new messages to it. Before reading records,
        // waitForLoad blocks until the contact loader has started. Each row shows the sender's
        // first label with a read or unread icon and uses the record version as its value.
        if(this.inboxList==null){

            this.inboxList=new ValuedList(Choice.IMPLICIT,1,"", "empty");
            this.inboxList.setTitle("Inbox",AppContext.titleStyle);

            byte[][] records=this.inbox.getAllRecords();

            int size=records.length;

            if(size>0){

                this.waitForLoad(false);

                for(int i=0; i<size; i++){
                    Message2 msg=new Message2();
                    msg.deserialize(records[i]);

                    String label=msg.sender.getLabels()[0];

                    if(msg.isRead){
                        this.inboxList.insertItem(label,this.readIcon,msg.version);
                    }else{
                        this.inboxList.insertItem(label,this.unreadIcon,msg.version);
                    }
                }
            }

            records=null;
        }
    }

    private void openInboxItem(){
        // Reads the index stored by the last selection, not the live focus. Opening marks the
        // record read and swaps the row icon from unread to read by comparing image references. It
        // then refreshes the inbox row on the main menu so its unread count drops, and opens the
        // detail form.
        int selected=this.inboxList.getStoredSelectedIndex();
        int selectedValue=this.inboxList.getItemValue(selected);

        Message2 msg=this.inbox.markRead(selectedValue);

        String label=this.inboxList.getItemText(selected);

        if(this.inboxList.getItemImage(selected)==this.unreadIcon){
            this.inboxList.setItemText(selected,label,this.readIcon);
        }

        refreshMainMenu(1);
        this.showItemDetail(1,label,msg.toDisplayString(this.contactLoader));
    }

//----------------------------------------------
// number form
//----------------------------------------------
    private void ensureNumberForm(){
        // Built only when null. resetComposer and onSendResult set it to null, so typed numbers
        // last for one message only. The field order matches item indices 0 to 2 read in
        // commandAction.
        if (this.numberForm==null){
            this.numberForm=new Form2("");
            this.numberForm.setTitle("Enter Number",AppContext.formStyle);

            // Each field takes up to 16 characters in phone number mode.
            NumberField field=new NumberField("1:","", 16, TextField.PHONENUMBER,AppContext.fieldStyle);
            this.numberForm.addItem(field);

            field=new NumberField("2:","", 16, TextField.PHONENUMBER,AppContext.fieldStyle);
            this.numberForm.addItem(field);

            field=new NumberField("3:","", 16, TextField.PHONENUMBER,AppContext.fieldStyle);
            this.numberForm.addItem(field);

            this.numberForm.addCommand(Commands.sendCommand);
            this.numberForm.addCommand(Commands.selectGroupCommand);
            this.numberForm.addCommand(Commands.contactsCommand);
            this.numberForm.addCommand(Commands.backCommand);
            this.numberForm.addCommand(Commands.messageRecipientsCommand);
        }
    }

//----------------------------------------------
// sent items
//----------------------------------------------
    private void ensureSentStore(){
        // Opens the SentItems store on first call only.
        if(this.sentItems==null){
            this.sentItems=new MessageStore();
            this.sentItems.open("SentItems");
        }
    }

    // builds sent items list screen
    private void loadSentItems(){
        // Built once, with row 0 selected after loading. onSendResult appends to it when it
        // exists, and calls this first when the 50-item cap needs the last row.
        if(this.sentList==null){
            this.sentList=new ValuedList(Choice.IMPLICIT,4,"", "empty");
            this.sentList.setTitle("Sent Items", AppContext.sentStyle);

            byte[][] records=this.sentItems.getAll();

            int size=records.length;

            if(size>0){
                this.waitForLoad(false);

                for(int i=0; i<size; i++){
                    Message2 msg=new Message2();
                    msg.deserialize(records[i]);

                    this.sentList.insertItem(msg.subject,null,msg.version);
                }

                this.sentList.setItemSelected(0,true);
            }
            records=null;
        }
    }

//----------------------------------------------
// outbox
//----------------------------------------------

    private void ensureOutboxStore(){
        // Opens the Outbox store on first call only.
        if(this.outbox==null){
            this.outbox=new MessageStore();
            this.outbox.open("Outbox");
        }
    }

    // builds outbox screen
    private void loadOutbox(){
        // Built once, like the sent list. onSendResult loads it when the 50-item cap needs its
        // last row; otherwise rows are appended only while it exists.
        if(this.outboxList==null){
            this.outboxList=new ValuedList(Choice.IMPLICIT,2,"", "empty");
            this.outboxList.setTitle("Outbox", AppContext.outboxStyle);

            byte[][] records=this.outbox.getAll();

            int size=records.length;

            if(size>0){
                this.waitForLoad(false);

                for(int i=0; i<size; i++){
                    Message2 msg=new Message2();
                    msg.deserialize(records[i]);

                    this.outboxList.insertItem(msg.subject,null,msg.version);
                }

                this.outboxList.setItemSelected(0,true);
            }
            records=null;
        }
    }

//----------------------------------------------
//  recipients
//----------------------------------------------

    private void resetRecipients(){
        // A new empty PageStore replaces any earlier selection.
        this.recipients=new PageStore();
    }

    // prepares a list view for adding recipients
    private void showRecipients(int kind){

        // Built new on each call from recipients. Contact rows come from takeNewPages, each valued
        // with its contact loader index; group rows come from savedPages, valued with the group
        // record version. Only kind 3 changes the result: it gives a group-edit list with save as
        // its select command. Every other value gives the messaging commands.
        this.recipientsList=new ValuedList(Choice.IMPLICIT,9,"", "Please select recipients");
        this.recipientsList.setTitle("Recipients",AppContext.formStyle);

        // new pages (contacts)

        Account[] accs=this.recipients.takeNewPages();

        if(accs!=null){
            int size=accs.length;

            for(int i=0; i<size; i++){

                this.recipientsList.insertItem(accs[i].getLabels()[0],null,this.contactLoader.indexOfEntry(accs[i]));
            }
        }

        // saved pages (group)

        Page[] pages=this.recipients.savedPages();

        if(pages!=null){
            int size=pages.length;

            for(int i=0; i<size; i++){

                this.recipientsList.insertItem(pages[i].describe(),null,pages[i].version);
            }
        }

        this.recipientsList.addCommand(Commands.backCommand);
        this.recipientsList.addCommand(Commands.contactsCommand);

        // The list's default select command is removed; only kind 3 gets a replacement select
        // command.
        this.recipientsList.removeCommand(List.selectCommand);

        // Remove is offered only when the list has rows.
        if(this.recipientsList.getItemCount()>0){
            this.recipientsList.addCommand(Commands.removeCommand);
        }

        if(kind==3){
            this.recipientsList.addCommand(Commands.saveCommand);
            this.recipientsList.setSelectCommand(Commands.saveCommand);

        }else{
            this.recipientsList.addCommand(Commands.sendCommand);
            this.recipientsList.addCommand(Commands.selectGroupCommand);
            this.recipientsList.addCommand(Commands.enterNumberCommand);
            this.recipientsList.addCommand(Commands.saveAsGroupCommand);
        }
    }
//----------------------------------------------
// templates
//----------------------------------------------

    private void ensureTemplates(){
        // Opens the Templates store once. If it holds no records, eight default texts are added by
        // reusing one Message2 and changing its subject before each add.
        if(this.templates==null){
            this.templates=new MessageStore();
            this.templates.open("Templates");

            // fill the templates

            if (this.templates.size()==0){
                Message2 msg=new Message2();

                msg.subject="Hi, Whats up?";
                this.templates.add(msg);

                msg.subject="How are you?";
                this.templates.add(msg);

                msg.subject="I am fine, thanks! ";
                this.templates.add(msg);

                msg.subject="I love u!";
                this.templates.add(msg);

                msg.subject="I am late. I will be there at";
                this.templates.add(msg);

                msg.subject="I'm at home.";
                this.templates.add(msg);

                msg.subject="I'm at work.";
                this.templates.add(msg);

                msg.subject="Please call";
                this.templates.add(msg);
            }
        }
    }

    // builds templates list screen
    private void loadTemplates(){

        // Unlike the other loaders, this always builds a new list, so the rows match the store on
        // every call. Callers such as useTemplateCommand then change its commands.
        this.ensureTemplates();

        this.templatesList=new ValuedList(Choice.IMPLICIT,6,"", "empty");
        this.templatesList.setTitle("Templates",AppContext.templatesStyle);

        byte[][] records=this.templates.getAll();

        int size=records.length;

        if(size>0){

            for(int i=0; i<size; i++){
                Message2 msg=new Message2();
                msg.deserialize(records[i]);

                this.templatesList.appendItem(msg.subject,null,msg.version);
            }
        }
    }

//----------------------------------------------
// contacts
//----------------------------------------------

    // waits for address book load to complete
    private void waitForLoad(boolean finish){

        // Polls the contact loader flags every 100 ms on the calling thread after showing a
        // progress alert. started is waited for on every call; finished only when finish is true.
        // An interrupt during sleep is ignored and polling continues.
        if(!this.contactLoader.started){

            this.showAlert("Loading...");
            while(!this.contactLoader.started){

                try{
                    Thread.sleep(100);
                }catch(InterruptedException ex){
                }
            }
        }

        if(finish && !this.contactLoader.finished){
            this.showAlert("Loading...");

            while(!this.contactLoader.finished){
                try{
                    Thread.sleep(100);
                }catch(InterruptedException ex){
                }
            }
        }
    }

    // builds contacts screen
    private void showContacts(int kind){

        // The picker is created once, with the first kind passed. Later calls reuse it and refresh
        // only the title, contents and commands. A NullPointerException from populate is caught,
        // so the screen still opens.
        if(this.contactsScreen==null){
            this.contactsScreen=new SocialNetworkForm(this.contactLoader,this,kind);
        }

        this.contactsScreen.setTitle("Contacts",AppContext.formStyle);

        try{
            this.contactsScreen.populate();
        }catch(NullPointerException nex){

        }

        this.contactsScreen.addCommand(Commands.backCommand);

        // Kind 0 is messaging mode with recipient commands, plus send and save-as-group when
        // contacts exist. Any other kind offers only save, used when building groups.
        if(kind==0){

            this.contactsScreen.addCommand(Commands.enterNumberCommand);
            this.contactsScreen.addCommand(Commands.selectGroupCommand);
            this.contactsScreen.addCommand(Commands.messageRecipientsCommand);

            if(this.contactsScreen.getItemCount()>0){
                this.contactsScreen.addCommand(Commands.sendCommand);
                this.contactsScreen.addCommand(Commands.saveAsGroupCommand);
            }
        }else{
            if(this.contactsScreen.getItemCount()>0){
                this.contactsScreen.addCommand(Commands.saveCommand);
            }
        }
    }

//----------------------------------------------
// groups
//----------------------------------------------

    // builds the group store object
    private void ensureGroupStore(){
        // Waits for the contact loader to start before building the store, which is given the
        // loader.
        if(this.groupStore==null){
            this.waitForLoad(false);
            this.groupStore=new GroupStore(this.contactLoader);
        }
    }

    // loads the group items into the list
    private void loadGroupsInto(ValuedList list){

        // Reads every group record. The list is rebuilt only when there is at least one record,
        // and each group's label is added with its version as value. The first row is left
        // unselected.
        this.ensureGroupStore();

        byte[][] pages=this.groupStore.enumerateRecords(null,this.groupStore,true);

        if(pages.length>0){
            list.rebuild();

            for(int i=0; i<pages.length; i++){
                Page page=new Page();
                page.deserialize(pages[i]);

                list.insertItem(page.label,null,page.version);
            }

            list.setItemSelected(0,false);
        }
    }

    // builds the groups screen
    private void showGroups(){

        this.ensureGroupStore();

        // Built once until something sets it to null. When it has groups, send becomes its select
        // command, so selecting a group starts a message to it.
        if(this.groupsScreen==null){
            this.groupsScreen=new ValuedList(Choice.IMPLICIT,3,"", "empty");
            this.groupsScreen.setTitle("Groups",AppContext.groupsStyle);

            this.loadGroupsInto(this.groupsScreen);

            this.groupsScreen.removeCommand(ValuedList.selectCommand);
            this.groupsScreen.addCommand(Commands.createCommand);

        }

        if(this.groupsScreen.getItemCount()>0){
            this.groupsScreen.addCommand(Commands.deleteCommand);
            this.groupsScreen.addCommand(Commands.editCommand);
            this.groupsScreen.addCommand(Commands.viewMembersCommand);
            this.groupsScreen.addCommand(Commands.sendCommand);

            this.groupsScreen.setSelectCommand(Commands.sendCommand);
        }
    }

    // builds the groups multi selection list
    private void showGroupsPicker(){

        this.ensureGroupStore();

        // Multiple-choice list given this controller; its rows are group labels valued with record
        // versions. When it has groups, the default select command is removed and the recipient
        // commands are added.
        if(this.groupPicker==null){
            this.groupPicker=new Navigation(this,Choice.MULTIPLE,0,"", "empty");
            this.groupPicker.setTitle("Groups",AppContext.groupsStyle);

            this.loadGroupsInto(this.groupPicker);
        }

        if(this.groupPicker.getItemCount()>0){
            this.groupPicker.addCommand(Commands.contactsCommand);
            this.groupPicker.addCommand(Commands.enterNumberCommand);
            this.groupPicker.addCommand(Commands.messageRecipientsCommand);
            this.groupPicker.addCommand(Commands.viewMembersCommand);
            this.groupPicker.addCommand(Commands.sendCommand);

            this.groupPicker.removeCommand(ValuedList.selectCommand);
        }
    }

    // prepares a text box for entering a group name
    private void showGroupNameForm(String title, String def){

        // A new form on each call, limited to 20 characters. def prefills it when editing and is
        // null for a new group.
        nameForm=new TextBoxForm("",def,20,TextField.ANY,AppContext.nameStyle);
        nameForm.setTitle(title, AppContext.formStyle);
        nameForm.setText(def);

        nameForm.addCommand(Commands.okCommand);
        nameForm.addCommand(Commands.backCommand);
    }

//----------------------------------------------
// This section for displaying alerts
//----------------------------------------------

    // shows help information
    private void showHelp(){

        // Builds a read-only help form with usage text and build details; it is reached from main
        // menu row 7, and back returns to the menu.
        Form2 help=new Form2("",AppContext.baseStyle);
        help.setTitle("Help",AppContext.helpStyle);

        help.addStringWithProperties("Parlio enables you to send messages to your friends and for all to communicate together.\n"+
          "\nTo send a message:  go to new message compose your message click on options and press send.\n"+
          "\nTo receive a message: when a message arrives, a prompt appears asking whether you want to see it. Click yes. The message includes the text as well as the recipients list. Recipients who are not in your phonebook will appear as phone numbers. You can reply all, reply sender or reply some.\n"+
        "\nReply all:  replies to both the original sender and all other recipients in the message"+
        "\n\nReply sender:  replies to the original sender only, excluding the other recipients."+
        "\n\nReply some: enables you to add or remove senders. After adding, press compose message and send."+
        "\n\nGroups:  pre-create groups e.g. my family, basketball mates, colleagues, the gang etc.. Instead of choosing contacts one by one select a group and send",AppContext.bodyStyle);


        String versionInfo="\n"+"Parlio Ltd.";

        String buildInfo=" build ";

        // With build 1 the concatenation below yields " build 01.05.1".
        int build=1;

        buildInfo+="01.05."+build;

        versionInfo+=buildInfo+"\n";

        versionInfo+="Copyright 2006-2008 Parlio Ltd. All rights reserved.";

        help.addStringWithProperties(versionInfo,AppContext.bodyStyle);

        help.addCommand(Commands.backCommand);

        this.pushScreen(help,true);
    }
//------------------------------------------------------------------------------
// Show loading
//------------------------------------------------------------------------------

    public void showLoading(String msg){

        // Shows an indeterminate progress form without changing current or history.
        Form loadingForm=new Form("");

        Gauge loadingIcon=new Gauge(msg, false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING);

        loadingForm.append(loadingIcon);

        AppContext.show(this.display,loadingForm);
    }

    public void showAlert(String msg){

        // A progress alert without the dismiss command. It is shown directly and not pushed, so
        // current and history still point to the screen beneath.
        Alert alert=new Alert(null,msg,null,AlertType.INFO);
        alert.setString(msg);
        alert.removeCommand(Alert.DISMISS_COMMAND);
        try{
        alert.setIndicator(new Gauge(null,false,Gauge.INDEFINITE,Gauge.CONTINUOUS_RUNNING));
        }catch(IllegalArgumentException ex){
            // MicroEmulator refuses every gauge as an alert indicator; the alert shows without it
        }
        alert.setCommandListener(this);

        AppContext.show(this.display,alert);
    }
//------------------------------------------------------------------------------
// showMessage
//------------------------------------------------------------------------------

    public void showMessage(String msg, boolean success){

        // If a result alert is already current, it is popped without showing first, so consecutive
        // messages replace each other instead of piling up in history.
        if(this.current==this.alertScreen){
            this.popScreen(false);
        }

        this.showResultAlert(msg,success);

        this.pushScreen(this.alertScreen,true);
    }

    public void showConfirmMessage(String msg, boolean success, Command cmd){

        // Builds the alert with OK, calls reset on it, then adds the given command before pushing
        // it; run uses this with exit for fatal startup errors.
        this.showResultAlert(msg,success);
        this.alertScreen.reset();

        this.alertScreen.addCommand(cmd);

        this.pushScreen(this.alertScreen,true);
    }

    public void showResultAlert(String msg, boolean success){

        // success picks the icon and alert type. The alert waits for the user (FOREVER timeout)
        // and has OK, which commandAction turns into a pop back.
        if (success){
            this.alertScreen=new AlertScreen2(null,msg,this.successIcon,AlertType.INFO,AppContext.alertStyle);
            this.alertScreen.setAlertType(AlertType.INFO);
            this.alertScreen.setImage(this.successIcon);
        }else{
            this.alertScreen=new AlertScreen2(null,msg,this.failedIcon,AlertType.ERROR,AppContext.alertStyle);
            this.alertScreen.setAlertType(AlertType.ERROR);
            this.alertScreen.setImage(this.failedIcon);
        }

        this.alertScreen.setTextWithStyle(msg,AppContext.baseStyle);

        this.alertScreen.setTimeout(Alert.FOREVER);

        this.alertScreen.addCommand(Commands.okCommand);
    }
//------------------------------------------------------------------------------

    private void showConfirmDialog(int kind, Command cmd, String msg){

        // The command and kind are stored before the dialog opens, and the confirm branch of
        // commandAction reads them. Any other dialog opened in between overwrites them.
        this.pendingCommand=cmd;
        this.pendingKind=kind;

        this.confirmAlert=new AlertScreen2(null,msg,this.confirmIcon,AlertType.CONFIRMATION,AppContext.alertStyle);

        this.confirmAlert.setText(msg);
        this.confirmAlert.setTimeout(Alert.FOREVER);

        this.confirmAlert.addCommand(Commands.cancelCommand);
        this.confirmAlert.addCommand(Commands.confirmCommand);

        this.pushScreen(this.confirmAlert, true);
    }
//------------------------------------------------------------------------------
// dropNumberFormRecipients
//------------------------------------------------------------------------------

    // prepares the number form and drops its numbers from the recipients
    private void dropNumberFormRecipients(){
        // Creates the form on first use, then removes one account for each of the three fields,
        // empty ones included. Each account is built the same way the number form handler builds
        // the accounts it adds.
        this.ensureNumberForm();

        for(int i=0; i<3;i++){
            NumberField nf=(NumberField)this.numberForm.getItem(i);

            Account acc=new Account();
            acc.setNumber(nf.getValue());
            acc.setName(this.contactLoader.resolveName(nf.getValue()));
            this.recipients.removePage(acc);
        }
    }

//----------------------------------------------
    // This section for saving new group
//----------------------------------------------

    private void saveNewGroup(){

        // Reads the name and clears nameForm, then stores all current recipients as one Page
        // labelled with that name.
        this.ensureGroupStore();

        String name=this.nameForm.getText();

        this.nameForm=null;

        Page page=new Page();
        page.pages=this.recipients.allPages();
        page.pageCount=page.pages.length;
        page.label=name;

        int idx;

        int key=this.groupStore.addGroup(page);

        // For a group saved from the contact picker (12), the picker gets its messaging commands
        // again.
        if(this.pendingKind==12){
            this.showContacts(0);
        }

        if(key!=-1){

            // If the caller left the groups screen current (kinds 10 and 11 from the contact
            // picker), the groups screen is rebuilt from the store and history is reset to main
            // menu beneath it. Otherwise the group goes into the picker: a new picker loads it
            // from the store and ticks it by name, and an existing one gets a new row, ticked
            // unless pendingKind is 3.
            if(this.current==this.groupsScreen){

                this.clearScreens();

                this.groupsScreen=null;

                this.showGroups();

                this.pushScreen(this.mainMenu,false);
                this.pushScreen(this.groupsScreen,false);

            }else{

                if(groupPicker==null){
                    this.showGroupsPicker();

                    idx=this.groupPicker.indexOf(name);

                    this.groupPicker.setItemSelected(idx,true);

                }else{
                    idx=this.groupPicker.insertItem(name, null, key);

                    if(this.pendingKind!=3){
                        this.groupPicker.setItemSelected(idx,true);
                    }
                }

                this.showGroupsPicker();

                ScreenManager.refresh(this.groupPicker);

                if(this.groupsScreen!=null){

                    this.groupsScreen.insertItem(name, null, key);
                }
            }

            // The result alert is pushed over whatever screen is current.
            this.showMessage("Group created",true);

        }else{
            this.showMessage("Group creation failed",false);
        }
    }

    // This section for saving existing group
    private void saveExistingGroup(){

        // The selected row of the groups screen identifies the group. Its name and members are
        // written with updateGroup, and the row is replaced with the new name under the same key.
        // A value of -1 stops without a message, after nameForm has already been cleared.
        String name=this.nameForm.getText();

        this.nameForm=null;

        int value=this.groupsScreen.getItemValue(this.groupsScreen.getSelectedIndex());

        if(value==-1){
            return;
        }

        if(this.groupStore.updateGroup(value,name,this.recipients.allPages())){
            this.groupsScreen.replaceItem(value,this.groupsScreen.getSelectedIndex(),name,null);
            this.showMessage("Group Saved",true);
        }else{
            this.showMessage("Saved failed",false);
        }
    }

//----------------------------------------------
// This section for the sync feature
//----------------------------------------------

    public void syncContacts(Object payload){
        // Adds accounts from a sync payload to a separate contacts record store and to the contact
        // loader. Accounts already in that store, as judged by ObjectList.contains, are skipped.
        // If the store cannot be opened, the payload is dropped without a message.
        waitForLoad(false);

        Account[] accs=inbox.parseAddresses(payload);

        RecordStoreAccess rs=new RecordStoreAccess();

        if(!rs.open("contacts")){
            return;
        }

        ObjectList list=new ObjectList();

        byte[][] records=rs.getAllRecords();

        for(byte[] record:records){
            list.add(AccountSerializer.fromBytes(record));
        }

        int size=accs.length;
        boolean updated=false;

        for(int i=0; i<size;i++){

            if(!list.contains(accs[i])){

                rs.addRecord(AccountSerializer.toBytes(accs[i]));
                contactLoader.addEntry(accs[i],accs[i].getToken());

                updated=true;
            }
        }

        rs.close();

        // Any new entry restarts the application through cleanup(true), which closes every store
        // first. With nothing new, only the done alert appears.
        if(updated){
            this.cleanup(true);
            return;
        }

        this.showMessage("Sync Done!",true);
    }

    public void applyServerConfig(String text){

        // Reads two length-prefixed fields starting at index 2: one base-36 digit gives the
        // length, and the text after it is the address. Example: for "ab5hello3xyz", index 2 is
        // "5", so the server address is "hello" and start moves to 8; index 8 is "3", giving reply
        // address "xyz".
        String address="";
        int start=2;
        int len;

        if(text.length()>start){
            len=RecordStoreAccess.parseBase36(text.substring(start,start+1));

            if(len>0 && text.length()>start+len){
                address=text.substring(start+1,start+1+len);

                start+=1+len;

                this.storeServerAddress(address);
            }else{
                // A missing or too short field stores the current address again. Because start
                // then stays at 2, the reply field check reads the same digit, fails the same way
                // and also falls back.
                this.storeServerAddress(this.getServerAddress());
            }
        }

//------------------------------------------------
// reply server address
//------------------------------------------------
        address="";

        if(text.length()>start){

            len=RecordStoreAccess.parseBase36(text.substring(start,start+1));

            if(len>0 && text.length()>start+len){
                address=text.substring(start+1,start+1+len);

                // The reply address is cached in the field before it is stored.
                this.replyServerAddress=address;

                this.storeReplyServerAddress(address);

                start+=1+len;

            }else{
                this.storeReplyServerAddress(this.getReplyServerAddress());
            }
        }

        this.showMessage("configuration updated",true);
    }

    public void applyServerConfigBytes(byte[] data){

        // Binary form of the same layout: byte 2 holds the length directly, and each following
        // byte becomes one char. Example: {x, x, 3, 'a', 'b', 'c', 2, 'd', 'e'} gives server "abc"
        // with start at 6, then reply "de". A length byte of 128 or more is negative in Java and
        // takes the fallback.
        String address="";
        int size;
        int start=2;
        int len;

        if(data.length>start){
            len=data[start];

            if(len>0 && data.length>start+len){

                start++;

                StringBuffer buf=new StringBuffer();
                size=start+len;

                for(int i=start; i<size;i++){
                    // Each byte maps to one char with no character set decoding.
                    buf.append((char)data[i]);
                }

                address=buf.toString();

                start+=len;

                this.storeServerAddress(address);
            }else{
                this.storeServerAddress(this.getServerAddress());
            }
        }

//------------------------------------------------
// reply server address
//------------------------------------------------
        address="";

        if(data.length>start){

            len=data[start];

            if(len>0 && data.length>start+len){

                start++;

                StringBuffer buf=new StringBuffer();

                size=start+len;

                for(int i=start; i<size;i++){
                    buf.append((char)data[i]);
                }

                address=buf.toString();

                this.storeReplyServerAddress(address);

                start+=len;

            }else{
                this.storeReplyServerAddress(this.getReplyServerAddress());
            }
        }

        this.showMessage("configuration updated",true);
    }

    private void storeServerAddress(String address){

        // Keeps a single record. With a new address, every existing record is deleted by its
        // version, one Persistent holding the address is added, and the field is updated. With an
        // empty address, the cached serverAddress is written only when getVersion reports 0.
        RecordStoreAccess rs=new RecordStoreAccess();

        rs.open("SERVER_TPDA");

        if(address.length()>0){

            // delete existing records

            byte[][] records=rs.getAllRecords();

            int size=records.length;

            for(int i=0; i<size; i++){

                Persistent p=new Persistent();
                p.deserialize(records[i]);

                rs.deleteRecord(p.version);
            }

            Persistent p=new Persistent();
            p.setName(address);

            rs.addItem(p);

            this.serverAddress=address;

        }else if(rs.getVersion()==0){

            Persistent p=new Persistent();
            p.setName(this.serverAddress);

            rs.addItem(p);
        }

        rs.close();
    }

    private void storeReplyServerAddress(String address){

        // Same single-record rule as storeServerAddress, applied to the reply store and the
        // replyServerAddress field.
        RecordStoreAccess rs=new RecordStoreAccess();

        rs.open("REPLY_SERVER_TPDA");

        if(address.length()>0){

            // delete existing records

            byte[][] records=rs.getAllRecords();

            int size=records.length;

            for(int i=0; i<size; i++){

                Persistent p=new Persistent();
                p.deserialize(records[i]);

                rs.deleteRecord(p.version);
            }

            Persistent p=new Persistent();
            p.setName(address);

            rs.addItem(p);

            this.replyServerAddress=address;

        }else if(rs.getVersion()==0){

            Persistent p;

            p=new Persistent();
            p.setName(this.replyServerAddress);

            rs.addItem(p);
        }

        rs.close();
    }

    public String getReplyServerAddress(){
        // Order of lookup: the cached field, then the first record of the reply store, then the
        // replyServer application property when getVersion is 0 or the store is empty. The result
        // is not cached here; run stores it in the field.
        if(this.replyServerAddress!=null){
            return this.replyServerAddress;
        }

        RecordStoreAccess rs=new RecordStoreAccess();

        rs.open("REPLY_SERVER_TPDA");

        byte[][] bytes=rs.getAllRecords();

        String server;

        if(rs.getVersion()==0 || bytes.length==0){
            server=this.midlet.getAppProperty("replyServer");

        }else{

            Persistent p=new Persistent();
            p.deserialize(bytes[0]);
            server=p.getName();
        }

        rs.close();

        return server;
    }

    public String getServerAddress(){

        // Same lookup order as getReplyServerAddress, using the SERVER_TPDA store and the server
        // application property.
        if(this.serverAddress!=null){
            return this.serverAddress;
        }

        RecordStoreAccess rs=new RecordStoreAccess();

        rs.open("SERVER_TPDA");

        byte[][] bytes=rs.getAllRecords();

        String server;

        if(rs.getVersion()==0 || bytes.length==0){
            server=this.midlet.getAppProperty("server");

        }else{

            Persistent p=new Persistent();
            p.deserialize(bytes[0]);
            server=p.getName();
        }

        rs.close();

        return server;
    }

//------------------------------------------------------------------------------

    public String getInProtocol(){

        // Cached after the first read of the application property.
        if(this.inProtocol==null){
            this.inProtocol=this.midlet.getAppProperty("inProtocol");
        }

        return this.inProtocol;
    }

//------------------------------------------------------------------------------
    public String getOutProtocol(){

        // Cached after the first read of the outProtocol application property.
        if(this.outProtocol==null){
            this.outProtocol=this.midlet.getAppProperty("outProtocol");
        }

        return this.outProtocol;
    }

//------------------------------------------------------------------------------
    public void onSmsReceived(Message msg){

        if(msg == null){
            return;
        }

        String address = msg.getAddress();
        String sender = address.substring(6,address.lastIndexOf(':'));
        // The receive time is kept as the Date's string form.
        String dateTime = msg.getTimestamp().toString();

        Object payloadData=null;

        boolean isText=true;

        if(msg instanceof BinaryMessage){

            isText=false;
            payloadData=((BinaryMessage)msg).getPayloadData();

        }else{
            payloadData=((TextMessage)msg).getPayloadText();
        }

        char msgType=' ';

        // With protocol "05", the type comes from the raw payload before reassembly, read as text:
        // a body ending in "(0)" is type '2', anything else '3'.
        if(this.getInProtocol().equals("05")){

            String body=(String)payloadData;

            String suffix=body.substring(body.length()-3);

            if(suffix.equals("(0)")){
                msgType='2';
            }else{
                msgType='3';
            }
        }

        Object body;

        // A multi-part payload is parsed into a record. Until the codec reports the message
        // complete, the part is stored and nothing else happens; the completing part assembles the
        // full body. A single payload only has its prefix or header removed.
        if(this.messageCodec.isPart(payloadData)){
            SerializedRecord record=this.messageCodec.parse(payloadData);

            if(!this.messageCodec.completesMessage(record)){
                this.messageCodec.store(record);
                return;
            }

            body=this.messageCodec.assemble(record);
        }else{

            if(isText){
                body=this.messageCodec.stripPrefix((String)payloadData);
            }else{
                body=this.messageCodec.stripHeader((byte[])payloadData);
            }
        }

        // For other protocols, the type is the first character of the decoded body, read through
        // the inbox store.
        if(!this.getInProtocol().equals("05")){

            msgType=this.inbox.firstChar(body);
        }

        // Type '2' from the configured server address updates the server settings. Type '2' from
        // any other sender reaches the last test and is dropped. Type '4' runs a contact sync, and
        // only type '3' goes on to the inbox.
        if(msgType=='2' && sender.equals(this.getServerAddress())){
            if(isText){
                this.applyServerConfig((String)body);
            }else{
                this.applyServerConfigBytes((byte[])body);
            }

            return;

        }else if(msgType=='4'){

            this.syncContacts(body);

            return;

        }else if(msgType!='3'){
            return;
        }

        // The inbox list must exist before its rows are used below, so it is loaded here if the
        // inbox has not been opened yet.
        if(this.inboxList==null){
            this.loadInbox();
        }

        this.waitForLoad(false);

        // check if inbox already has 50 items

        if(this.inbox.count()>=50){

            // The row at the list's last index and its record are removed before the new message
            // is saved, so the count stays at 50.
            int selectedValue=this.inboxList.lastValue();

            this.inbox.dismiss(selectedValue);

            this.inboxList.removeItemWithValue(this.inboxList.lastIndex(), selectedValue);
        }

        int key=-1;

        if(isText){
            // Text and binary bodies are saved through different store methods. The returned key
            // is used both to read the message back and as the new row's value.
            key=this.inbox.saveText(sender,(String)body,dateTime);
        }else{
            key=this.inbox.saveBinary(sender,(byte[])body,dateTime);
        }

        Message2 received=this.inbox.getMessage(key);

        // enable inbox in main menu
        this.refreshMainMenu(1);

        // The new row shows the sender's first label with the unread icon. Index 0 is selected,
        // and openInboxItem uses it when a single unread message is opened from the alert.
        this.inboxList.appendItem(received.sender.getLabels()[0],this.unreadIcon,key);
        this.inboxList.setSelectedIndex(0);

        int unreadCount=this.inbox.getUnreadCount();

        // show alert
        StringBuffer buf=new StringBuffer();
        // Example: 3 unread gives "3 New\nmessages\nreceived"; exactly 1 uses the singular
        // wording.
        buf.append(unreadCount);
        buf.append(" ");

        if(unreadCount==1){
            buf.append("New\nmessage\nreceived");
        }else{
            buf.append("New\nmessages\nreceived");
        }

        // An alert still open from an earlier message is popped without showing, so only one
        // new-message alert sits on top of history.
        if(this.newMessageAlert!=null){
            this.popScreen(false);
        }

        this.newMessageAlert=new AlertScreen2(null,buf.toString(),this.newMessageIcon,AlertType.CONFIRMATION,AppContext.alertStyle);
        this.newMessageAlert.setTextWithStyle(buf.toString(),AppContext.baseStyle);

        this.newMessageAlert.addCommand(Commands.backCommand);
        this.newMessageAlert.addCommand(Commands.showCommand);
        this.newMessageAlert.setTimeout(Alert.FOREVER);

        this.pushScreen(this.newMessageAlert,true);

        // The sound plays after the alert is pushed, so a media failure cannot stop the alert from
        // appearing.
        this.playNotificationSound();
    }

    private void playNotificationSound(){

        try{

            // Plays a bundled MP3 resource at full volume when a VolumeControl exists. If the
            // media system or the resource fails, the standard info alert sound plays instead.
            Player player = Manager.createPlayer(this.getClass().getResourceAsStream("Untitled-06.mp3"), "audio/mpeg");
            player.realize();

            VolumeControl vc=(VolumeControl)player.getControl("VolumeControl");
            if(vc!=null){
                vc.setLevel(100);
            }

            player.prefetch();
            player.start();

        }catch(MediaException ex){

            AlertType.INFO.playSound(this.display);

        }catch(IOException io){

            AlertType.INFO.playSound(this.display);
        }
    }

//------------------------------------------------------------------------------
    // asks for registration when no server address is stored yet
    private boolean showRegistrationPrompt(){

        // A getVersion of 0 on the server address store is treated as no address stored. The
        // prompt with exit and send is then kept in confirmAlert and pushed, and true is returned
        // so run skips refresh.
        RecordStoreAccess rs=new RecordStoreAccess();

        rs.open("SERVER_TPDA");

        if(rs.getVersion()==0){

            confirmAlert=new AlertScreen2(null,"To start using Parlio, A registration message must be sent.",null,AlertType.CONFIRMATION,AppContext.alertStyle);
            confirmAlert.setTextWithStyle("To start using Parlio, A registration message must be sent.",AppContext.baseStyle);

            confirmAlert.setTimeout(Alert.FOREVER);

            confirmAlert.addCommand(Commands.exitCommand);
            confirmAlert.addCommand(Commands.sendCommand);

            this.pushScreen(confirmAlert,true);

            rs.close();

            return true;
        }

        rs.close();

        return false;
    }

//------------------------------------------------------------------------------
// send results
//------------------------------------------------------------------------------

    public void showStatus(boolean ok, String info){

        // History is reset to the main menu. On failure, confirmAlert is pushed unseen beneath the
        // error, so OK returns to that dialog rather than the menu: history becomes main menu then
        // confirmAlert, with the error alert current.
        this.clearScreens();
        this.pushScreen(this.mainMenu,false);

        if(info!=null && info.length()>0){
            info="\n"+info;
        }else{
            info="";
        }

        if(!ok){
            this.pushScreen(this.confirmAlert,false);
            this.showMessage("Failed to send message(s)"+info,false);
        }else{
            this.showMessage("Message(s) sent"+info,true);
        }
    }

//-----------------------------------------------------------------------

    private void confirmSend(Message2 msg){

        // Recipients, and the current time as the body, are written into the message before it is
        // sent.
        msg.recipients=this.recipients.allPages();

        Date now=new Date();
        msg.body=now.toString();

        if(this.sendDisclaimer){

            // The estimated length is the subject plus 2, plus each recipient number except the
            // last with one separator, plus the sender's number.
            int length=msg.subject.length();
            length+=1+1;

            Account[] accs=this.recipients.allPages();
            int size=accs.length;
            int i;

            for(i=0; i<size-1;i++){
                length+=accs[i].getNumber().length()+1;
            }

            length+=msg.sender.getNumber().length();

            // estimated number of SMS parts
            int parts=1;
            // Worked example: a length of 300 gives 300/129+1 = 3 parts, and since that is over 1
            // it is recomputed as 300/126+1 = 3. A length of 100 gives 1 part.
            int smsNum=length/(133*parts-4)+1;

            if(smsNum>1){
                smsNum=length/(133*parts-7)+1;
            }

            StringBuffer buf=new StringBuffer();

            buf.append("You about to send");

            if(smsNum==1){
                buf.append(" 1 message to");
            }else{
                buf.append(" ");
                buf.append(smsNum);
                buf.append(" ");

                buf.append("messages to");
            }

            if(size==1){
                buf.append(" 1 recipient");
            }else{
                buf.append(" ");
                buf.append(size);
                buf.append(" ");

                buf.append("recipients");
            }

            // The notice receives the controller and the message and is shown for 2000 ms outside
            // history; sendMessage is not called in this branch.
            AlertScreen sendNotice=new AlertScreen(null,buf.toString(),this.confirmIcon,AlertType.CONFIRMATION,this,msg);
            sendNotice.setTextWithStyle(buf.toString(),AppContext.baseStyle);

            sendNotice.setTimeout(2000);

            AppContext.show(this.display,sendNotice);

        }else{
            this.sendMessage(msg);
        }
    }

    public void sendMessage(Message2 msg){
        // Locked messages, set by the reply paths, go to the reply server; all others go to the
        // main server. The progress alert is not pushed.
        this.showAlert("Sending...");

        if(msg.isLocked){
            this.smsListener.sendSms(false,this.getReplyServerAddress(),msg);
        }else{
            this.smsListener.sendSms(false,this.getServerAddress(),msg);
        }
    }

//-----------------------------------------------------------------------

    public void onSendResult(Message2 msg,boolean isOk, String info){

        int selectedValue,key;

        // On success the message joins sent items, on failure the outbox. Either store is capped
        // at 50 by loading its list and first deleting the record and row at the last index. The
        // list gets the new row only if it is already built.
        if(isOk){

            if(this.sentItems.count()>=50){

                this.loadSentItems();

                selectedValue=this.sentList.lastValue();

                this.sentItems.delete(selectedValue);

                this.sentList.removeItemWithValue(this.sentList.lastIndex(), selectedValue);
            }

            key=this.sentItems.add(msg);

            if(this.sentList!=null){

                this.sentList.appendItem(msg.subject,null,key);
                this.sentList.setItemSelected(0,true);
                this.sentList.setFocus(0);
            }

            // enable sent items in main menu
            this.refreshMainMenu(4);

        }else{

            if(this.outbox.count()>=50){

                this.loadOutbox();

                selectedValue=this.outboxList.lastValue();

                this.outbox.delete(selectedValue);

                this.outboxList.removeItemWithValue(this.outboxList.lastIndex(), selectedValue);
            }

            key=this.outbox.add(msg);

            if(this.outboxList!=null){

                this.outboxList.appendItem(msg.subject,null,key);
                this.outboxList.setItemSelected(0,true);
                this.outboxList.setFocus(0);
            }

            this.refreshMainMenu(2);
        }

        // Composer and picker state is discarded and recipients set to null, which later callers
        // recreate on demand. History becomes just the main menu before the result alert.
        if(this.contactsScreen!=null){
            this.contactsScreen.clear();
        }

        this.messageBox=null;
        this.numberForm=null;
        this.groupsScreen=null;
        this.groupPicker=null;
        this.recipients=null;

        this.clearScreens();
        this.pushScreen(this.mainMenu,false);

        if(info!=null && info.length()>0){
            info="\n"+info;
        }else{
            info="";
        }

        if (isOk){
            this.showMessage("Message(s) sent"+info,true);

        }else{
            this.showMessage("Failed to send message(s)"+info,false);
        }
    }

//------------------------------------------------------------------------------
    protected void cleanup(boolean restart){

        // Closes each store and the SMS listener that exists, clears the display and history, then
        // either restarts the MIDlet or reports it destroyed. screenStack is null afterwards, so
        // no screen method may run after this.
        if(this.inbox!=null){
            this.inbox.close();
        }

        if(messageCodec!=null){
            messageCodec.close();
        }

        if(this.outbox!=null){
            this.outbox.close();
        }

        if(this.sentItems!=null){
            this.sentItems.close();
        }

        if(this.groupStore!=null){
            this.groupStore.close();
        }

        if(this.templates!=null){
            this.templates.close();
        }

        if(this.drafts!=null){
            this.drafts.close();
        }

        if(this.smsListener!=null){
            this.smsListener.close();
        }

        AppContext.show(this.display,null);

        this.screenStack.removeAllElements();
        this.screenStack=null;
        this.loaderThread=null;
        this.contactLoader=null;

        if(restart){
            this.midlet.restart();
        }else{
            this.midlet.notifyDestroyed();
        }
    }
//------------------------------------------------------------------------------
    public void pushScreen(Displayable screen, boolean show){

        // The incoming screen is first removed from history, and then the previous current screen
        // is pushed, so going back does not reach an older copy of the screen on display. When
        // current is null, as after clearScreens, nothing is pushed and the new screen becomes the
        // base. Example: clearScreens, push main menu, push groups leaves history holding only the
        // main menu, with groups current.
        if(this.current!=null){

            this.screenStack.removeElement(screen);
            this.screenStack.push(this.current);
        }

        // show=false only updates current and history, which lets callers rebuild history quietly
        // before pushing a visible screen on top. Each shown screen gets this controller as its
        // listener.
        if(show){
            screen.setCommandListener(this);
            AppContext.show(this.display,screen);
        }

        this.current=screen;
    }

    public void popScreen(boolean show){

        Displayable screen=null;

        // On an empty history nothing changes and current stays as it was.
        if(!this.screenStack.empty()){

            screen=(Displayable)this.screenStack.pop();

            if(show){
                screen.setCommandListener(this);

                AppContext.show(this.display,screen);
            }

            this.current=screen;
        }
    }

    public void refresh(){
        // current must be non-null; it is shown again with this controller as listener.
        this.current.setCommandListener(this);
        AppContext.show(this.display,this.current);
    }

    public void clearScreens(){
        // Forgets current and history without changing the display; the next pushScreen starts a
        // new base.
        this.current=null;
        this.screenStack.removeAllElements();
    }
//----------------------------------------------
// This section contains the sms host methods
//----------------------------------------------

    public void addRecipientGroup(String name, int key){

        // Looks the group up by record key only, ignoring name, and adds its page as a saved
        // recipient group; recipients must already exist.
        byte[] data=this.groupStore.getRecord(key);

        Page page=new Page();

        page.deserialize(data);

        this.recipients.addSaved(page);
    }

    public void removeRecipientGroup(String name, int key){

        // Mirror of addRecipientGroup: the page read by key is removed from the saved recipient
        // groups.
        byte[] data=this.groupStore.getRecord(key);

        Page page=new Page();

        page.deserialize(data);

        this.recipients.removeSaved(page);
    }

    public void removeRecipient(Account acc){
        // A null recipient set is recreated empty instead, since there is nothing to remove from.
        if(this.recipients==null){
            this.resetRecipients();

        }else{
            this.recipients.removePage(acc);
        }
    }

    public void addRecipient(Account acc){
        // A null recipient set is created before the account is added.
        if(this.recipients==null){
            this.resetRecipients();
        }

        this.recipients.addPage(acc);
    }

    public String lookupName(String number){
        // Blocks until contacts have started loading, then resolves the number through the contact
        // loader.
        this.waitForLoad(false);
        return this.contactLoader.resolveName(number);
    }

//----------------------------------------------

    private void replyAll(int type, int value){

        // type 1 reads the inbox message (marking it read) and type 4 the sent message. Its people
        // are copied into recipients before resetComposer, which leaves them in place. Other types
        // return without any change.
        if(type==1){

            Message2 msg=this.inbox.markRead(value);
            this.inbox.addRecipientsTo(msg,this.recipients);

        }else if(type==4){

            Message2 msg=this.sentItems.getMessage(value);
            this.sentItems.addRecipientsTo(msg,this.recipients);

        }else{
            return;
        }

        this.resetComposer();

        // isLocked routes the reply to the reply server, and the recipient commands are removed so
        // the recipient set cannot change from the composer.
        this.currentMessage.isLocked=true;

        this.messageBox.addCommand(Commands.sendCommand);
        this.messageBox.removeCommand(Commands.contactsCommand);
        this.messageBox.removeCommand(Commands.selectGroupCommand);
        this.messageBox.removeCommand(Commands.enterNumberCommand);

        this.pushScreen(this.messageBox,true);
    }

    private void replySome(int value){
        // Opens the recipients list rather than the composer: the contact picker is ticked with
        // the inbox message's people, and the list (kind 1, messaging commands) lets the user
        // remove or add some before sending.
        this.resetComposer();

        this.currentMessage.isLocked=true;

        this.messageBox.addCommand(Commands.sendCommand);
        this.messageBox.removeCommand(Commands.contactsCommand);
        this.messageBox.removeCommand(Commands.selectGroupCommand);
        this.messageBox.removeCommand(Commands.enterNumberCommand);

        this.showContacts(0);

        Message2 msg=this.inbox.markRead(value);
        this.inbox.addRecipientsTo(msg,this.recipients);

        Account[] accs=this.recipients.allPages();

        this.contactsScreen.setSelected(accs);

        this.showRecipients(1);

        this.pushScreen(this.recipientsList,true);
    }

    private void replySender(int value){
        // Only the sender is added, before resetComposer, which keeps recipients.
        Message2 msg=this.inbox.markRead(value);

        this.recipients.addPage(msg.sender);

        this.resetComposer();

        this.currentMessage.isLocked=true;

        this.messageBox.addCommand(Commands.sendCommand);
        this.messageBox.removeCommand(Commands.contactsCommand);
        this.messageBox.removeCommand(Commands.selectGroupCommand);
        this.messageBox.removeCommand(Commands.enterNumberCommand);

        this.pushScreen(this.messageBox,true);
    }

    private void composeText(String subject){
        this.resetComposer();

        // TextBox.setString rejects text longer than the 250-character limit, so longer text shows
        // an alert and the composer is not opened.
        if(subject.length()>250){
            this.showMessage("Message is too long.",false);
        }else{
            this.messageBox.setString(subject);
            this.pushScreen(this.messageBox,true);
        }
    }

    private void startGroup(int source){

        this.ensureGroupStore();

        // Fewer than 10 group records are needed to start. source becomes pendingKind, which
        // handleGroupName reads after the name is entered.
        if(this.groupStore.getRecordCount()<10){

            this.pendingKind=source;
            this.showGroupNameForm("Group Name",null);
            this.pushScreen(this.nameForm,true);

        }else{
            this.showMessage("Groups full",false);
        }
    }

    private void handleGroupName(String name){

        this.ensureGroupStore();

        // Kind 11 checks that the name is free, then opens the contact picker to choose members;
        // saving happens from there.
        if(this.pendingKind==11){

            if(!this.groupStore.containsGroup(name)){
                this.pushScreen(this.contactsScreen,true);
            }else{
                this.showMessage("Name already exists",false);
            }

        }else if(this.pendingKind==10){

            // When editing, keeping the current name or choosing an unused one moves on to the
            // recipients list if members exist, or to the contact picker if not. A name already
            // used by another group is refused.
            int selected=this.groupsScreen.getSelectedIndex();

            if(this.groupsScreen.getItemText(selected).compareTo(name)==0){

                if(this.recipients.hasPages()){
                    this.pushScreen(this.recipientsList,true);
                }else{
                    this.pushScreen(this.contactsScreen,true);
                }

            }else if(!this.groupStore.containsGroup(name)){

                if(this.recipients.hasPages()){
                    this.pushScreen(this.recipientsList,true);
                }else{
                    this.pushScreen(this.contactsScreen,true);
                }

            }else{
                this.showMessage("Name already exists",false);
            }

        }else if(this.pendingKind==12 || this.pendingKind==9 || this.pendingKind==1 || this.pendingKind==4){

            // Kinds 12, 9, 1 and 4 already have their members, so the name form is popped and the
            // group is saved at once.
            if(!this.groupStore.containsGroup(name)){
                this.popScreen(true);
                this.saveNewGroup();
            }else{
                this.showMessage("Name already exists",false);
            }
        }
    }
}
