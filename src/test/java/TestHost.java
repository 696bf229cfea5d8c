/*
 * A test SmsHost that answers the two protocol queries with strings set by its constructor and
 * maps ids to names through a table the test fills. It appends each status and delivery report to
 * one string, so a test can compare everything reported with a single equality check. Every other
 * callback does nothing.
 */
import java.util.Hashtable;

import javax.wireless.messaging.Message;

/** An SmsHost for tests: the protocols, a name book for lookupName, and the reports it got. */
class TestHost implements SmsHost {
    String in = "03";
    String out = "03";
    Hashtable names = new Hashtable();
    String reports = "";

    TestHost(String in, String out) {
        this.in = in;
        this.out = out;
    }

    public String getInProtocol() { return in; }
    public String getOutProtocol() { return out; }
    public String lookupName(String id) {
        // An id that is not in names comes back unchanged.
        return names.containsKey(id) ? (String) names.get(id) : id;
    }
    public void showStatus(boolean ok, String msg) { reports += "status " + ok + " [" + msg + "];"; }
    public void onSendResult(Message2 c, boolean ok, String err) { reports += "delivery " + ok + " [" + err + "];"; }
    public void refresh() { }
    public void onSmsReceived(Message m) { }
    public void sendMessage(Message2 c) { }
    public void addRecipient(Account a) { }
    public void removeRecipient(Account a) { }
    public void addRecipientGroup(String name, int recordId) { }
    public void removeRecipientGroup(String name, int recordId) { }
}
