// Stand-in for a TextMessage of the phone's SMS network (JSR 120), see SmsNetwork.
package smsnet;

import java.io.UnsupportedEncodingException;
import java.util.Date;

import javax.wireless.messaging.TextMessage;

class SmsTextMessage extends SmsMessage implements TextMessage {

    private String text;

    SmsTextMessage(String address, Date timestamp) {
        super(address, timestamp);
    }

    public String getPayloadText() {
        return text;
    }

    public void setPayloadText(String text) {
        this.text = text;
    }

    byte[] payload() {
        try {
            // Unset text gives an empty array, and text is encoded as UTF-8, unlike JSR 120 SMS,
            // which uses the GSM 7-bit or UCS-2 alphabet.
            return text == null ? new byte[0] : text.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e.toString());
        }
    }
}
