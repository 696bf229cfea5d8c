// Stand-in for a BinaryMessage of the phone's SMS network (JSR 120), see SmsNetwork.
package smsnet;

import java.util.Date;

import javax.wireless.messaging.BinaryMessage;

class SmsBinaryMessage extends SmsMessage implements BinaryMessage {

    private byte[] data;

    SmsBinaryMessage(String address, Date timestamp) {
        super(address, timestamp);
    }

    public byte[] getPayloadData() {
        return data;
    }

    public void setPayloadData(byte[] data) {
        this.data = data;
    }

    byte[] payload() {
        return data == null ? new byte[0] : data;
    }
}
