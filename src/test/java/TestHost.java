import java.util.Hashtable;

import javax.wireless.messaging.Message;

/** An SmsHost for tests: the protocols, a name book for lookupText, and the reports it got. */
class TestHost implements SmsHost {
    String in = "03";
    String out = "03";
    Hashtable names = new Hashtable();
    String reports = "";

    TestHost(String in, String out) {
        this.in = in;
        this.out = out;
    }

    public String getDisplayName() { return in; }
    public String getAddress() { return out; }
    public String lookupText(String id) {
        return names.containsKey(id) ? (String) names.get(id) : id;
    }
    public void showStatus(boolean ok, String msg) { reports += "status " + ok + " [" + msg + "];"; }
    public void showDelivery(Message2 c, boolean ok, String err) { reports += "delivery " + ok + " [" + err + "];"; }
    public void refresh() { }
    public void onSmsReceived(Message m) { }
    public void showRecipient(Message2 c) { }
    public void addConversation(Account a) { }
    public void removeConversation(Account a) { }
    public void showAlert(String detail, int level) { }
    public void clearAlert(String detail, int level) { }
}
