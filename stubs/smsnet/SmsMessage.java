// Stand-in for a message of the phone's SMS network (JSR 120): the address and timestamp that
// SmsTextMessage and SmsBinaryMessage share (see SmsNetwork).
package smsnet;

import java.util.Date;

import javax.wireless.messaging.Message;

abstract class SmsMessage implements Message {

    private String address;
    private final Date timestamp;

    SmsMessage(String address, Date timestamp) {
        this.address = address;
        this.timestamp = timestamp;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    /** The arrival time of an incoming message; null for one made to be sent. */
    public Date getTimestamp() {
        return timestamp;
    }

    /** The payload as it is written to a file. */
    abstract byte[] payload();
}
