// Stand-in for an sms: MessageConnection of the phone's SMS network (JSR 120), given by
// SmsNetwork (see there): a server connection ("sms://:PORT") receives the SMS dropped into the
// in folder; any connection sends to the out folder.
package smsnet;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Vector;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

class SmsConnection implements MessageConnection {

    private final SmsNetwork network;
    private final String address;
    /** The port of a server connection, -1 for a client connection. */
    final int port;
    /** Incoming messages not yet received (server connections only); guarded by itself. */
    private final Vector queue;
    private MessageListener listener;
    private boolean closed = false;

    SmsConnection(SmsNetwork network, String address, int port, Vector queue) {
        this.network = network;
        this.address = address;
        this.port = port;
        this.queue = queue;
    }

    public Message newMessage(String type) {
        return newMessage(type, port < 0 ? address : null);
    }

    public Message newMessage(String type, String address) {
        if (TEXT_MESSAGE.equals(type)) {
            return new SmsTextMessage(address, null);
        }
        if (BINARY_MESSAGE.equals(type)) {
            return new SmsBinaryMessage(address, null);
        }
        throw new IllegalArgumentException("unknown message type: " + type);
    }

    public int numberOfSegments(Message message) {
        if (message instanceof SmsBinaryMessage) {
            int length = ((SmsMessage) message).payload().length;
            return length <= 140 ? 1 : (length + 132) / 133;
        }
        String text = ((TextMessage) message).getPayloadText();
        int length = text == null ? 0 : text.length();
        return length <= 160 ? 1 : (length + 152) / 153;
    }

    public void send(Message message) throws IOException, InterruptedIOException {
        if (closed) {
            throw new IOException("connection closed");
        }
        if (!(message instanceof SmsMessage)) {
            throw new IllegalArgumentException("not a message of this connection");
        }
        if (message.getAddress() == null && port < 0) {
            message.setAddress(address);
        }
        network.send((SmsMessage) message);
    }

    /** Waits until a message has arrived, and returns it. */
    public Message receive() throws IOException, InterruptedIOException {
        if (port < 0) {
            throw new IOException("a client connection receives nothing");
        }
        synchronized (queue) {
            while (queue.isEmpty()) {
                if (closed) {
                    throw new InterruptedIOException("connection closed");
                }
                try {
                    queue.wait();
                } catch (InterruptedException e) {
                    throw new InterruptedIOException("interrupted");
                }
            }
            if (closed) {
                throw new InterruptedIOException("connection closed");
            }
            Message message = (Message) queue.elementAt(0);
            queue.removeElementAt(0);
            return message;
        }
    }

    /** Sets the listener; it is told at once of each message already waiting. */
    public void setMessageListener(MessageListener listener) throws IOException {
        if (closed) {
            throw new IOException("connection closed");
        }
        if (port < 0) {
            throw new IOException("a client connection receives nothing");
        }
        int waiting;
        synchronized (queue) {
            this.listener = listener;
            waiting = queue.size();
        }
        for (int i = 0; listener != null && i < waiting; i++) {
            listener.notifyIncomingMessage(this);
        }
    }

    /** Called by the watcher of SmsNetwork for each incoming message. */
    void arrived(Message message) {
        MessageListener toTell;
        synchronized (queue) {
            queue.addElement(message);
            queue.notifyAll();
            toTell = listener;
        }
        if (toTell != null) {
            toTell.notifyIncomingMessage(this);
        }
    }

    public void close() throws IOException {
        if (closed) {
            return;
        }
        if (port >= 0) {
            network.closed(this);
            synchronized (queue) {
                closed = true;
                listener = null;
                queue.notifyAll();
            }
        } else {
            closed = true;
        }
    }
}
