/*
 * Builds SMS text payloads and sends them on a worker thread. A caller sets up the sender, calls
 * sendHeader or sendBody to build the content, and then runs it. Both builders pass their string
 * through encodeText, which adds the protocol and may split the text into parts, and then through
 * prepareMessage, which stores a TextMessage in the shared message field. run sends that stored
 * message and reports the outcome once through the callback: showStatus for a header sender,
 * onSendResult with the request otherwise.
 */
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

class SmsSender2 implements Runnable {

    /**
     * This connection is only used to create the message object. run sends over a new connection
     * opened for the message's address.
     */
    MessageConnection connection;
    String phone;
    /**
     * Set by prepareMessage. It keeps its earlier value, or stays null, when prepareMessage or
     * sendBody returns early.
     */
    TextMessage message;
    Message2 req;
    SmsHost callback;
    /**
     * Picks which callback run reports to. It does not choose which builder is called.
     */
    boolean header;
    /**
     * Read once at construction, so later changes in the callback are not seen by this sender.
     */
    String protocol;

    SmsSender2(final SmsHost callback, MessageConnection connection,
                String phone, boolean header, Message2 req) {
        this.connection = connection;
        this.callback = callback;
        this.phone = phone;
        this.header = header;
        this.req = req;
        this.protocol = callback.getOutProtocol();
    }

    public void run() {
        // The error text stays empty for the interrupted, security, null-pointer and
        // other-throwable cases, so those failures are reported with "".
        String err = "";
        boolean ok = false;
        try {
            // If no message was prepared, message is null and the NullPointerException is caught
            // as a silent failure.
            MessageConnection conn = (MessageConnection) Connector.open(message.getAddress());
            conn.send(message);
            conn.close();
            ok = true;
        }
        catch (InterruptedIOException e) {
        }
        catch (IOException e) {
            err = "Network problem";
        }
        catch (SecurityException e) {
        }
        catch (NullPointerException e) {
        }
        catch (Exception e) {
            // getMessage may return null, and that null is then passed on to the callback.
            err = e.getMessage();
            if (err != null && err.indexOf("big") != -1) {
                err = "message too big";
            }
        }
        catch (Throwable e) {
        }
        finally {
            // The finally block makes sure that each run reports exactly one result, whichever
            // exception happened.
            if (header) {
                callback.showStatus(ok, err);
            }
            else {
                callback.onSendResult(req, ok, err);
            }
        }
    }

    /**
     * Header message: start char '1', fixed fields around the incoming protocol.
     */
    public void sendHeader() {
        StringBuffer content = new StringBuffer();
        // Layout is '1', "04", the incoming protocol, then "02", "01", "05". It is always encoded as
        // non-unicode.
        content.append('1');
        content.append("04");
        content.append(callback.getInProtocol());
        content.append("02");
        content.append("01");
        content.append("05");
        // A header is never unicode, so encodeText applies the 157-character single-part limit to
        // it.
        prepareMessage(phone, encodeText(content.toString(), false));
    }
	
    /** Body message: start char '3', text length (2 digits),
     *  unicode flag, the text and the recipients separated by ';'.
     */
    public void sendBody() {
        String text = req.subject;
        final Account[] recipients = req.recipients;
        // Returns before building anything, so message is left as it was.
        if (text == null || recipients == null) return;
        int len = recipients.length;
        StringBuffer content = new StringBuffer();
        content.append('3');
        // The length is taken before the replacements below. Replacement swaps one char for one
        // char, so the length field still matches the text.
        content.append(RecordStoreAccess.encodeBase36Padded(text.length(), 2));

        // ASCII replacements for characters 128..255
        Hashtable map = new Hashtable();
        // The table is rebuilt on every call. Every code from 128 to 255 first maps to '?', and
        // the entries below then override some of them, so a code with no override, such as 128,
        // becomes '?'.
        for (int i = 128; i < 256; i++) {
            map.put(new Integer(i), new Byte((byte) '?'));
        }
        map.put(new Integer(130), new Byte((byte) ','));
        map.put(new Integer(131), new Byte((byte) 'f'));
        map.put(new Integer(132), new Byte((byte) '"'));
        map.put(new Integer(136), new Byte((byte) '^'));
        map.put(new Integer(137), new Byte((byte) '%'));
        map.put(new Integer(138), new Byte((byte) 'S'));
        map.put(new Integer(139), new Byte((byte) '<'));
        map.put(new Integer(145), new Byte((byte) '\''));
        map.put(new Integer(146), new Byte((byte) '\''));
        map.put(new Integer(147), new Byte((byte) '"'));
        map.put(new Integer(148), new Byte((byte) '"'));
        map.put(new Integer(150), new Byte((byte) '-'));
        map.put(new Integer(151), new Byte((byte) '-'));
        map.put(new Integer(152), new Byte((byte) '~'));
        map.put(new Integer(154), new Byte((byte) 's'));
        map.put(new Integer(155), new Byte((byte) '>'));
        map.put(new Integer(158), new Byte((byte) 'z'));
        map.put(new Integer(159), new Byte((byte) 'Y'));
        map.put(new Integer(160), new Byte((byte) ' '));
        map.put(new Integer(161), new Byte((byte) '!'));
        map.put(new Integer(166), new Byte((byte) ':'));
        map.put(new Integer(180), new Byte((byte) '\''));
        map.put(new Integer(181), new Byte((byte) 'u'));
        map.put(new Integer(190), new Byte((byte) '?'));
        map.put(new Integer(191), new Byte((byte) 'A'));
        map.put(new Integer(192), new Byte((byte) 'A'));
        map.put(new Integer(193), new Byte((byte) 'A'));
        map.put(new Integer(194), new Byte((byte) 'A'));
        map.put(new Integer(195), new Byte((byte) 'A'));
        map.put(new Integer(196), new Byte((byte) 'A'));
        map.put(new Integer(197), new Byte((byte) 'A'));
        map.put(new Integer(198), new Byte((byte) 'A'));
        map.put(new Integer(199), new Byte((byte) 'C'));
        map.put(new Integer(200), new Byte((byte) 'E'));
        map.put(new Integer(201), new Byte((byte) 'E'));
        map.put(new Integer(202), new Byte((byte) 'E'));
        map.put(new Integer(203), new Byte((byte) 'E'));
        map.put(new Integer(204), new Byte((byte) 'I'));
        map.put(new Integer(205), new Byte((byte) 'I'));
        map.put(new Integer(206), new Byte((byte) 'I'));
        map.put(new Integer(207), new Byte((byte) 'I'));
        map.put(new Integer(208), new Byte((byte) 'D'));
        map.put(new Integer(209), new Byte((byte) 'N'));
        map.put(new Integer(210), new Byte((byte) 'O'));
        map.put(new Integer(211), new Byte((byte) 'O'));
        map.put(new Integer(212), new Byte((byte) 'O'));
        map.put(new Integer(213), new Byte((byte) 'O'));
        map.put(new Integer(214), new Byte((byte) 'O'));
        map.put(new Integer(215), new Byte((byte) 'x'));
        map.put(new Integer(216), new Byte((byte) '0'));
        map.put(new Integer(217), new Byte((byte) 'U'));
        map.put(new Integer(218), new Byte((byte) 'U'));
        map.put(new Integer(219), new Byte((byte) 'U'));
        map.put(new Integer(220), new Byte((byte) 'U'));
        map.put(new Integer(221), new Byte((byte) 'Y'));
        map.put(new Integer(224), new Byte((byte) 'a'));
        map.put(new Integer(225), new Byte((byte) 'a'));
        map.put(new Integer(226), new Byte((byte) 'a'));
        map.put(new Integer(227), new Byte((byte) 'a'));
        map.put(new Integer(228), new Byte((byte) 'a'));
        map.put(new Integer(229), new Byte((byte) 'a'));
        map.put(new Integer(230), new Byte((byte) 'a'));
        map.put(new Integer(231), new Byte((byte) 'c'));
        map.put(new Integer(232), new Byte((byte) 'e'));
        map.put(new Integer(233), new Byte((byte) 'e'));
        map.put(new Integer(234), new Byte((byte) 'e'));
        map.put(new Integer(235), new Byte((byte) 'e'));
        map.put(new Integer(236), new Byte((byte) 'i'));
        map.put(new Integer(237), new Byte((byte) 'i'));
        map.put(new Integer(238), new Byte((byte) 'i'));
        map.put(new Integer(239), new Byte((byte) 'i'));
        map.put(new Integer(240), new Byte((byte) 'o'));
        map.put(new Integer(241), new Byte((byte) 'n'));
        map.put(new Integer(242), new Byte((byte) 'o'));
        map.put(new Integer(243), new Byte((byte) 'o'));
        map.put(new Integer(244), new Byte((byte) 'o'));
        map.put(new Integer(245), new Byte((byte) 'o'));
        map.put(new Integer(246), new Byte((byte) 'o'));
        map.put(new Integer(249), new Byte((byte) 'u'));
        map.put(new Integer(250), new Byte((byte) 'u'));
        map.put(new Integer(251), new Byte((byte) 'u'));
        map.put(new Integer(252), new Byte((byte) 'u'));
        map.put(new Integer(253), new Byte((byte) 'y'));
        map.put(new Integer(255), new Byte((byte) 'y'));

        boolean unicode = false;
        // search for need of unicode
        for (int i = 0, j = text.length(); i < j; i++) {
            // Any char above 0xFF makes the whole body unicode. Chars 128..255 stay as they are
            // unless the protocol is "05".
            if ((text.charAt(i) & 0xff00) > 0) {
                unicode = true;
            }
            else if ((text.charAt(i) & 0x00ff) > 127) {
                // Replacement happens only for protocol "05". replace swaps every occurrence of
                // the char at once, and the length does not change, so the loop index stays valid.
                if (protocol.equals("05")) {
                    // The lookup cannot return null, because every key from 128 to 255 was filled
                    // above. For example, code 233 becomes 'e' under protocol "05".
                    Byte repl = (Byte) map.get(new Integer(text.charAt(i) & 0x00ff));
                    text = text.replace(text.charAt(i),  (char) repl.byteValue());
                }
            }
        }
        if (unicode) {
            // The flag is appended as the digit '1' or '0', right after the length field.
            content.append(1);
        }
        else {
            content.append(0);
        }
        // target is the header fields, then the text, then the recipient list.
        StringBuffer target = new StringBuffer();
        target.append(content);
        target.append(text);

        // add recipients
        for (int i=0; i<len; i++) {
            if (i > 0) {
                target.append(";");
            }
            // Network 0 adds the bare number. Any other network adds a prefix, the token and ':',
            // the name length as a two-character field, and then the name. For example, network 1
            // with token "abc" and name "Ann" gives "fb:abc:", the field for 3, then "Ann".
            if (recipients[i].getNetwork() == 0) {
                target.append(recipients[i].getNumber());
            }
            else {
                switch (recipients[i].getNetwork()) {
                    case 1:
                        target.append("fb:");
                        break;
                    case 2:
                        target.append("h5:");
                        break;
                    case 3:
                        target.append("or:");
                        break;
                    case 4:
                        target.append("fr:");
                        break;
                    case 5:
                        target.append("bb:");
                        break;
                    case 6:
                        target.append("ms:");
                        break;
                    // Network codes other than 1 to 6 get the "xx:" prefix.
                    default:
                        target.append("xx:");
                }
                target.append(recipients[i].getToken() + ":");
                target.append(RecordStoreAccess.encodeBase36Padded((recipients[i].getName().length()), 2));
                target.append(recipients[i].getName());
            }

        }

        // The recipient list counts toward the split length, and the unicode flag chosen from the
        // text alone sets the part sizes for the whole payload.
        prepareMessage(phone, encodeText(target.toString(), unicode));
    }

    /*
     * Prefixes the text with the protocol; for "03" and "05" the text
     * is split into parts, each with its own part header.
     */
    public String encodeText(String s, boolean unicode) {
        String result = null;
        int nPart = 0;
        int messageId = 0;

        // Only "03" and "05" are split into parts. Any other protocol just prefixes the text,
        // whatever its length.
        if (protocol.equals("03") || protocol.equals("05")) {
            StringBuffer sb = new StringBuffer();
            int length = s.length();

            // The single-part limit is 157 chars, or 67 when unicode. A single part is sent as the
            // protocol, then "1", then the text.
            int maxLen = 157;
            // A text of exactly 157 chars (or 67 when unicode) still goes as one part.
            if (unicode) maxLen = 67;
            if (length <= maxLen) {
                sb.append(protocol);
                sb.append("1");
                sb.append(s);
                result = sb.toString();
            }
            else {
                // Each part carries 147 chars, or 61 when unicode. For example 300 chars give
                // (300+146)/147 = 3 parts: 0..146, 147..293 and 294..299.
                int partLen = 147;
                if (unicode) partLen = 61;
                // The id is in the range 0..1295 and is written as a two-character field. Every
                // part of one text carries the same id.
                messageId = new Random().nextInt(1296);
                StringBuffer parts = new StringBuffer();
                // This is ceiling division: 147 chars give 1 part, and 148 give 2.
                nPart = (length + partLen - 1) / partLen;
                for (int i = 0; i < nPart; i++) {
                    // part header: protocol, part count, part number, message id
                    StringBuffer partbuf = new StringBuffer();
                    partbuf.append(protocol);
                    // The part count and the part number are appended in decimal with no padding,
                    // so from 10 parts on these fields grow to two digits.
                    partbuf.append(nPart);
                    partbuf.append(i + 1);
                    partbuf.append(RecordStoreAccess.encodeBase36Padded(messageId, 2));
                    parts.append(partbuf);
                    // The last part takes whatever is left, which may be shorter than partLen.
                    if (i == nPart - 1) parts.append(s.substring(i * partLen, length));
                    else parts.append(s.substring(i * partLen, (i+1) * partLen));
                }
                result = parts.toString();
            }
        }
        else {
            // Other protocols get no part header and no length limit.
            StringBuffer sb = new StringBuffer();
            sb.append(protocol);
            sb.append(s);
            result = sb.toString();
        }

        return result;
    }

    public void prepareMessage(String number, String text) {
        if (number == null || text == null ) return;
        String address = "sms://" + number;
        message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
        message.setAddress(address);
        message.setPayloadText(text);
    }

}
