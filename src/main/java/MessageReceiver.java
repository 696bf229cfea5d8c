import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;

/**
 * MessageReceiver: the receive handling class. It waits for arrival signals and
 * receives each pending message on its own thread, handing it to the handler.
 */
class MessageReceiver implements Runnable {
	private MessageConnection connection;
	/**
	 * Counts signalled arrivals not yet received.
	 */
	private int pending = 0;
	protected boolean stopped = false;

	SmsHost handler;
	
	public MessageReceiver(SmsHost handler, MessageConnection connection) {
		this.connection = connection;
		this.handler = handler;
	}
	
	public void run() {
		while(!stopped) {
			synchronized(this) {
				// The count is checked under the same lock signalArrival uses, so a signal
				// arriving before wait() is not lost.
				if(pending == 0) {
					try {
						wait();
					} catch (InterruptedException e) {
					} catch (IllegalMonitorStateException e) 
					{

					}
				}
			}
			// A waiting thread only sees stopped after it has been woken.
			if(stopped)
				break;
			synchronized(this) {
				pending--;
			}
			try {
				Message msg = connection.receive();
				// Every exception is swallowed so that one bad message does not end the receive
				// loop.
				handler.onSmsReceived(msg);
			} catch(NullPointerException  npe) {
			} catch(IOException ioe){
			} catch (Exception e) {
				
			}
		}
	}
	
	public synchronized void signalArrival() {
		pending++;
		try {
			notify();
		} catch (IllegalMonitorStateException e) {
			
		}
	}
}
