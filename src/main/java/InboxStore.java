import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * 
 * <p> InboxStore that extends MessageStore 
 *
 */
public class InboxStore extends MessageStore{
    protected int unreadCount;
    private Message2[] records = null;
    private static SmsHost host;
    
    /**
     * Create a new InboxStore
     * 
     * @param host SmsHost to retrieve settings
     */
    public InboxStore(SmsHost host) {
        super();
        this.unreadCount = 0;                
        openInbox();
        this.host = host;
    }
    
    /**
     * Open up the inbox
     * 
     * @return true if the open was successful, false otherwise
     */
    protected boolean openInbox() {
        boolean open;        
        open = super.open("Inbox");
        if (open) {
            records = loadRecords();
        }
        return open;
    }
    
    /**
     * Load the messages stored in the InboxStore records
     * 
     * @return Message2[] containing all the loaded messages, or null on error
     */
    private Message2[] loadRecords() {
        try {
            RecordEnumeration re;
            re = store.enumerateRecords(null, null, true);

            unreadCount = 0;
            records = new Message2[store.getNumRecords()];
            int index = 0;

            while (re.hasNextElement()) {
                int id = re.nextRecordId();
                records[index] = new Message2();
                records[index].deserialize(store.getRecord(id));
                
                if (!records[index].isRead) {
                    unreadCount++;
                }
                index++;
            }
            re.destroy();

        } catch (RecordStoreNotOpenException e) {
            return null;
        } catch (InvalidRecordIDException e) {
            return null;
        } catch (RecordStoreException e) {
            return null;
        }
        return records;
    }
    
    /**
     * Save a binary message to the record store
     * 
     * @param sender message sender
     * @param header message header (subject, recipients)
     * @param body message body
     * @return the RecordID of the newly created record
     */
    protected int saveBinary(String sender, byte[] header, String body) {
        return saveRecord(parseBinaryRecord(sender, header, body));
    }
    
    /**
     * Save a text message to the record store
     * 
     * @param sender message sender
     * @param header message header (subject, recipients)
     * @param body message body
     * @return the RecordID of the newly created record
     */    
    protected int saveText(String sender, String header, String body) {
        Message2 msg = null;
        if (host.getInProtocol().equals("05")) {
            msg = parseTextRecord(sender, header, body);
        } else {
            msg = parseBinaryRecord(sender, header, body);
        }
        return saveRecord(msg);
    }
    
    /**
     * Save a Message2 to the record store
     * 
     * @param msg the message structure to store
     * @return the RecordID of the newly created record
     */
    private int saveRecord(Message2 msg) {
        if (store == null) {
            openInbox();
        }
        unreadCount++;
        return addItem(msg);
    }
    
    /**
     * Retrieve a message from the record store and mark it as read
     * 
     * @param recordID record to retrieve
     * @return the loaded message
     */
    public Message2 markRead(int recordID) {
        Message2 msg = new Message2();
        try {
            msg.deserialize(store.getRecord(recordID));
            if (!msg.isRead) {
                msg.isRead = true;
                setRecord(recordID, msg.serialize());
                unreadCount--;
            }                        
        } catch (RecordStoreNotOpenException ex) {
            // It isn't open
        } catch (InvalidRecordIDException ex) {
            // Bad ID
        } catch (RecordStoreException ex) {
        }
        return msg;        
    }
    
    /**
     * Dismiss the specified notification, marking the message as read and removing
     * the notification from the message store
     * 
     * @param recordID record to dismiss
     * @return true if record removed from message store
     */
    public boolean dismiss(int recordID) {
        markRead(recordID);
        return deleteRecord(recordID);
    }
    
    /**
     * Get the number of unread messages
     * 
     * @return the number of unread messages
     */
    protected int getUnreadCount() {
        return this.unreadCount;
    }
    
    /**
     * Parse a text record from the Inbox.
     * 
     * @param sender message sender
     * @param header message subject and recipients
     * @param body message body
     * @return the message that was parsed
     */
    private static Message2 parseTextRecord(String sender, String header, String body) {
        Message2 msg = new Message2();
        String line;
        /*       
        ** Format:
        **  subject\n
        **  \n
        **  recipient\n (one line per recipient)
        **  sender
        */

        int from = header.length()-1;
        while (from > 0) { // Strip off the sender
            if (header.charAt(from) == '\n') {
                line    = header.substring(from+1, header.length());
                header = header.substring(0, from);
                msg.sender.setNumber(line);
                msg.sender.setName(host.lookupName(line));
                break;
            }
            from--;
        }

        ObjectList recip = new ObjectList();
        from = header.length()-1;
        while (from >= 1) {
            if (header.charAt(from) == '\n') {
                line = header.substring(from+1, header.length());
                if (line.length() <= 0) { // empty line: the rest is the subject
                    msg.subject = header.substring(0, from);
                    break;
                } else {
                    header = header.substring(0, from);
                    recip.add(line);
                }
            }
            from--;
        }
        recip.trimToSize();
        
        int size = recip.size();
        if (size > 0) {
            msg.recipients = new Account[size];
            for (int i = 0; i < size; i++) {
                msg.recipients[i]= new Account();
                msg.recipients[i].setNumber((String)recip.get(i));
                msg.recipients[i].setName(host.lookupName((String)recip.get(i)));
            }
        }
        
        msg.body = body;
        return msg;
    }
    
    /**
     * Parse a binary record from the Inbox
     * 
     * @param sender message sender
     * @param header message subject and recipients
     * @param body message body 
     * @return the message that was parsed
     */
    private static Message2 parseBinaryRecord(String sender, String header, String body) {
        Message2 msg = new Message2();
        String lengthText;
        String recip;

            msg.sender.setNumber(sender);
            msg.sender.setName(host.lookupName(sender));
            if (header.length() < 5) {
                msg.body = body;
                return msg;
            }
            lengthText = header.substring(1,3);
            
            int recipients = parseBase36(header.substring(3,4));
            int subLen = parseBase36(lengthText);            
            if (subLen < 0) {
                subLen = 0;
            } else if (subLen > header.length() - 5) {
                subLen = header.length() - 5;
            }
            msg.subject = header.substring(5,5+subLen);
            header = header.substring(5+subLen,header.length()); // strip off the subject field
            
            if (recipients > 0) {
                msg.recipients = new Account[recipients];
                for (int i = 0; i < recipients; i++) {
                    int index = header.indexOf(";");
                    if (index == -1) {
                        break;
                    }
                    msg.recipients[i] = new Account();
                    recip = header.substring(0,index);
                    if (recip.indexOf(":")!= -1) {
                        parseAddress(msg.recipients[i], recip);
                    } else {
                        msg.recipients[i].setNumber(recip);
                        msg.recipients[i].setName(host.lookupName(recip));
                    }
                    header = header.substring(index+1,header.length());
                }
            }
                        
            if(header.length() > 0) {
               msg.sender.setNumber(header);
               msg.sender.setName(host.lookupName(header));
            }
                    
        msg.body = body;
        return msg;
    }
    
    /**
     * Parse a binary Inbox record
     * 
     * @param sender message sender
     * @param header message subject and recipients
     * @param body message body 
     * @return the message that was parsed
     */
    private static Message2 parseBinaryRecord(String sender, byte[] header, String body) {
        Message2 msg = new Message2();
        String recip;
        
        int sublen = 0, offset;
        int byteval;

        msg.sender.setNumber(sender);
        msg.sender.setName(host.lookupName(sender));

        if (header.length < 5) {
            msg.body = body;
            return msg;
        }

        /*
        ** Subject
        */
        for (int i = 0; i < 2; i++) {                        
            byteval = header[i+1] & 0xFF;
            if (byteval > 0) {
                sublen += (byteval << (8 * (1-i)));
            }                        
        }

        int recipients = header[3];

        if (header[4] > 0) {
            if (sublen > (header.length - 5) / 2) {
                sublen = (header.length - 5) / 2;
            }
        } else if (sublen > header.length - 5) {
            sublen = header.length - 5;
        }

        if (sublen > 0) {
            char[] chars = new char[sublen];
            if (header[4] > 0) {
                for (int i = 0; i < sublen; i++) {
                    chars[i] = (char)((header[5+(i*2)] & 0xFF) << 8);
                    chars[i] |= (header[5+(i*2+1)] & 0xFF);
                }
                sublen *= 2;
            } else {
                for (int i = 0; i < sublen; i++) {
                    chars[i] = (char)(header[5+(i)] & 0xFF);
                }
            }
            msg.subject = new String(chars);
        }
        offset = 5 + sublen;

        /*
        ** Recipients
        */
        if (recipients > 0) {
            msg.recipients = new Account[recipients];

            for (int i = 0; i < recipients; i++) {
                if (offset >= header.length) {
                    break;
                }
                sublen = lengthOf(header[offset]);

                if (sublen > 0) {
                    msg.recipients[i] = new Account();

                    if (isBcdNumber(header[offset])) {
                        int tmpLen = bytesForDigits(sublen);
                        recip = "";
                        if (hasPlusFlag(header[offset])) {
                            recip += '+';
                        }
                        offset++;
                        if (tmpLen > header.length - offset) {
                            tmpLen = header.length - offset;
                        }
                        recip += decodeDigits(header,offset,tmpLen);
                        msg.recipients[i].setNumber(recip);
                        msg.recipients[i].setName(host.lookupName(recip));
                        offset += tmpLen;
                    } else {
                        offset++;
                        if (sublen > header.length - offset) {
                            sublen = header.length - offset;
                        }
                        char[] chars = new char[sublen];
                        for (int j = 0; j < sublen; j++) {
                            chars[j] = (char)(header[offset] & 0xFF);
                            offset++;
                        }
                        recip = new String(chars);
                        parseAddress(msg.recipients[i],recip); // throw the string to the address parser                                
                    }
                }
            }
        }

        /*
        ** Sender
        */
        if (offset < (header.length - 1)) {
            sublen = lengthOf(header[offset]);

            if (sublen > 0) {
                msg.sender = new Account();
                if (isBcdNumber(header[offset])) {
                    int tmpLen = bytesForDigits(sublen);
                    recip = "";
                    if (hasPlusFlag(header[offset])) {
                        recip += '+';
                    }
                    offset++;
                    if (tmpLen > header.length - offset) {
                        tmpLen = header.length - offset;
                    }
                    recip += decodeDigits(header,offset,tmpLen);
                    msg.sender.setNumber(recip);
                    msg.sender.setName(host.lookupName(recip));
                } else {
                    offset++;
                    if (sublen > header.length - offset) {
                        sublen = header.length - offset;
                    }
                    char[] chars = new char[sublen];
                    for (int i = 0; i < sublen; i++) {
                        chars[i] = (char)(header[offset] & 0xFF);
                        offset++;
                    }
                    recip = new String(chars);
                    parseAddress(msg.sender, recip);
                }
            }
        }
        msg.body = body;
        return msg;
    }
    
    /**
     * Parse a set of recipients from a message header
     * 
     * @param header the header to parse
     * @return the list of accounts
     */
    protected Account[] parseAddresses(Object header) {
        if (header instanceof String) {
            return parseTextAddresses((String)header);
        } else if (header instanceof byte[]) {
            return parseBinaryAddresses((byte[])header);
        }
        return null;        
    }
    
    /**
     * Parse a set of recipients from a binary Message2 header
     * 
     * @param header the binary header to parse
     * @return the list of recipient accounts
     */
    protected Account[] parseBinaryAddresses(byte[] header) {
        String str;
        int position = 1;
        ObjectList recipients = new ObjectList();
        while (position < header.length) {
            if (isBcdNumber(header[position])) {
                position += 1 + bytesForDigits(lengthOf(header[position]));
                continue;
            } else {
                int buflen = lengthOf(header[position]);
                position++;
                if (buflen > header.length - position) {
                    buflen = header.length - position;
                }
                byte[] buffer = new byte[buflen];
                for (int i = 0; i < buflen; i++) {
                    buffer[i] = header[position++];
                }
                str = bytesToString(buffer);
                Account account = new Account();
                parseAddress(account,str);
                recipients.add(account);                
            }
        }
        recipients.trimToSize();
        Account[] finalRecipients = new Account[recipients.size()];
        for (int i = 0; i < finalRecipients.length; i++) {
            finalRecipients[i] = (Account) recipients.get(i);
        }
        return finalRecipients;
    }
    
    /**
     * Parse a set of recipients from a text header
     * 
     * @param header the head to parse
     * @return the list of recipient accounts
     */
    protected Account[] parseTextAddresses(String header) {
        int end;
        String next;

        header = header.substring(1,header.length());
        ObjectList recip = new ObjectList();

        while (header.length() > 0) {            
            Account a = new Account();
            next = "";
            end = header.indexOf(";");
            if (end != -1) {
                next   = header.substring(0,end);
                header = header.substring(end+1,header.length());
            } else {
                next   = header;
                header = "";
            }            
            parseAddress(a,next);
            recip.add(a);
        }
        recip.trimToSize();
        
        Account[] a = new Account[recip.size()];
        for (int i = 0; i < recip.size(); i++) {
            a[i] = (Account) recip.get(i);
        }
        return a;
        
    }
    
    /**
     * Parse a set of network-formatted addresses
     * 
     * @param rcpt the account to add to
     * @param addr the address string to parse
     */
    private static void parseAddress(Account rcpt, String addr) {
        /* 
        ** Network Address Format 
        ** 
        **  network:token:addr_type+address 
        */
        int position = addr.indexOf(":");
        String network = addr.substring(0,position);
        addr = addr.substring(position+1,addr.length());

        if (network.equals("fb")) {
            rcpt.setNetwork(1);
        } else if (network.equals("h5")) {
            rcpt.setNetwork(2);
        } else if (network.equals("fr")) {
            rcpt.setNetwork(4);        
        } else if (network.equals("or")) {
            rcpt.setNetwork(3);
        } else if (network.equals("bb")) {
            rcpt.setNetwork(5);
        } else if (network.equals("ms")) {
            rcpt.setNetwork(6);
        } else {
            rcpt.setNetwork(-1);
        }

        position = addr.indexOf(":");
        String token   = addr.substring(0,position);
        String address = addr.substring(position+1,addr.length());
        rcpt.setToken(token);
        String type = address.substring(0,2);
        address = address.substring(2,address.length());
        
        /*
        The two-character address type is not used
        */
        rcpt.setName(address); 
    }
    
    /**
     * Decode a digit string from binary
     * 
     * @param bytes byte array to decode
     * @param offset offset to start at
     * @param count number of bytes to decode
     * @return the decoded string
     */
    private static String decodeDigits(byte[] bytes, int offset, int count) {
        StringBuffer digits = new StringBuffer();
        for(int i=0; i<count; i++){
            byte oneByte = bytes[offset++];
            int bcdHigh = (oneByte & 0xF0) >> 4;
            int bcdLow = (oneByte & 0x0F);
            digits.append(bcdHigh);
            if(bcdLow < 10){
                digits.append(bcdLow);
            }
        }
        return digits.toString();
    }
    
    /**
     * Compute how many bytes of data will be used for the specified
     * number of BCD-encoded digits
     * 
     * @param numDigits the number of digits to represent
     * @return the number of bytes required to represent the specified number
     *      of digits
     */
    private static int bytesForDigits(int numDigits) {
        int bytesForDigits = numDigits / 2;
        if(numDigits % 2 > 0){
            bytesForDigits++;
        }
        return bytesForDigits;
    }
    
    /**
     * Compute the length of the data once the long-form and '+' flags
     * have been stripped from the specified byte
     * 
     * @param flags byte flag to read
     * @return the length of the data block represented by the flag byte
     */
    private static int lengthOf(byte flags) {
        return flags & 0x3F;
    }
    
    /**
     * determine whether the '+' flag is set
     * 
     * @param flags the byte to parse for the '+' flag
     * @return whether the flag is set
     */
    private static boolean hasPlusFlag(byte flags) {
        int result = flags & 0x40;
        return (result >> 6) == 1;
    }
    
    /**
     * determine whether the entry holds BCD-encoded digits (high bit clear)
     * 
     * @param flags the byte to parse
     * @return whether the high bit is clear
     */
    private static boolean isBcdNumber(byte flags) {
        int result = flags & 0x80;
        return (result >> 7) == 0;
    }
    
    /**
     * get the first character of the header
     * 
     * @param header the header to check
     * @return first character of the header
     */
    protected char firstChar(Object header){
        char firstChar = ' '; // space unless the first character can be read
        if(!host.getInProtocol().equals("05")){
            if(header instanceof String){
                firstChar = ((String)header).charAt(0);
            } else if(header instanceof byte[]){
                firstChar = (char)(((byte[])header)[0]);
            }
        }
        return firstChar;
    }

}
