/*
 * Declares the callbacks an SMS component uses to report incoming messages, send results and
 * status, to send messages, to add or remove recipients and groups, and to ask for protocols and
 * the name that matches a number.
 */
import javax.wireless.messaging.Message;

/**
 * Host for the SMS capability.
 */
public interface SmsHost {
    
    public void     refresh();
    public void     onSmsReceived(Message m);
    public void     sendMessage(Message2 c);
    public void     onSendResult(Message2    c, boolean sent, String errorreason);
    
    public void     showStatus(boolean okay, String msg);
    public String   getOutProtocol();
    public String   getInProtocol();
    
    public void     addRecipient(Account a);
    public void     removeRecipient(Account a);
    
    public void     addRecipientGroup(String name, int recordId);
    public void     removeRecipientGroup(String name, int recordId);
    
    public String   lookupName(String number);
}
