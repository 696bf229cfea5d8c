/**
 * MessageStore: a record store of Message2 records (outbox, sent items, drafts, templates,
 * and the base of InboxStore). Each message's version is its record ID.
 */
public class MessageStore extends RecordStoreAccess {

    public int count() {
        return getRecordCount();
    }

    public int size() {
        return getRecordCount();
    }

    /** Adds the message and returns its record ID, or -1. */
    public int add(Message2 msg) {
        return addItem(msg);
    }

    public boolean delete(int id) {
        return deleteRecord(id);
    }

    public Message2 getMessage(int id) {
        Message2 msg = new Message2();
        msg.deserialize(getRecord(id));
        return msg;
    }

    public byte[][] getAll() {
        return getAllRecords();
    }

    /**
     * Adds the message's recipients to the chosen ones, and its sender when it has a number
     * (a received message): a reply goes to the sender and all other recipients.
     */
    public void addRecipientsTo(Message2 msg, PageStore recipients) {
        recipients.addAllPages(msg.recipients);
        if (msg.sender.getNumber().length() > 0) {
            recipients.addPage(msg.sender);
        }
    }
}
