import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.PushRegistry;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;

/**
 * SMS message listener.
 */
public class SmsListener
implements MessageListener {

    private MessageConnection    server;
    private MessageReceiver reader;
    private SmsHost     host;
    private Thread      readerThread;

    protected boolean   listening = false;
    protected boolean   pushRegistered = false;
    
    /**
     * Any failure to open the connection returns early with no reader thread, listening false and
     * a null server, so sendSms then does nothing. pushRegistered is set when any push connection
     * has input waiting.
     */
    public SmsListener(SmsHost host) 
    {
        this.host = host;
        
        // Check if Push is on
        String[] names = PushRegistry.listConnections(true);
        if (names != null && names.length > 0) {
            pushRegistered = true;
        }
        
        // Feature: Listen to messages for our port
        
        try {
            server = (MessageConnection) Connector.open("sms://:16884", Connector.READ_WRITE, true);
        }
        catch (IOException e1) 
        {
            return;
        }
        catch (SecurityException e1) 
        {
            return;
        }
        catch (Exception   e)
        {
            return;
        }
        catch (Throwable   t)
        {
            return;
        }

        // Here, we start the messagereceiver:
        reader = new MessageReceiver(this.host, this.server);
        readerThread = new Thread(reader);
        readerThread.start();
        
        try 
        {
            // Use this listener for notifyIncomingMessage events on the server
            server.setMessageListener(this);
        }
        catch (IOException e) { 
            // ...nothing, but okay
        }
        catch (SecurityException e) {
            return;
        }
        catch (Exception   e) {
            return;
        }
        catch (Throwable   t) {
            return;
        }

        this.listening = true;
    }
    
    /**
     * The reader is stopped through its flag. All exceptions are swallowed, and server stays set
     * if closing fails.
     */
    public void close() {
        if (reader != null) {
            reader.stopped = true;
        }
        if ( server != null) {
            try {
                server.setMessageListener(null);
                server.close();
                server = null;
            }
            catch (IOException e) {
            }
            catch (NullPointerException n) {
            }
            catch (SecurityException e) {
            }
            catch (Exception   e) {
            }
            catch (Throwable   t) {
            }
        }
    }
    
    // Called by the server as soon as a new desired message arrives:
    public void notifyIncomingMessage(MessageConnection conn) {
        // Notifications from any other connection are ignored.
        if (conn == this.server) {
            reader.signalArrival();
        }
    }
    
    // Send a message as SMS from this phone:
    public void sendSms(boolean header, String address, Message2 msg) {
        if (server == null) {
            return;
        }
        // Each message is sent on its own thread; header sends the registration header.
        SmsSender2 send = new SmsSender2(host, server, address, header, msg);
        if (header) {
            send.sendHeader();
        } else {
            send.sendBody();
        }
        new Thread(send).start();    
    }
    
    
}
