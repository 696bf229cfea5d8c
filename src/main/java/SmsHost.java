import javax.wireless.messaging.Message;

/**
 * Host for the SMS capability.
 */
public interface SmsHost {
    
    /**
     * Callbacks into the UI. The instance is handed to the reader and sender, which run on their
     * own threads.
     */
    public void     refresh();
    public void     onSmsReceived(Message m);
    public void     showRecipient(Message2 c);
    public void     showDelivery(Message2    c, boolean delivery, String errorreason);
    
    public void     showStatus(boolean okay, String msg);
    public String   getAddress();
    public String   getDisplayName();
    
    public void     addConversation(Account a);
    public void     removeConversation(Account a);
    
    public void     showAlert(String detail, int level);
    public void     clearAlert(String detail, int level);
    
    public String   lookupText(String id);
}
