import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Entry point MIDlet. Sets the static display and MIDlet references held
 * by AppContext and starts the MainController thread. Also provides a
 * restart point.
 */
public class Sendm extends MIDlet {

	private MainController worker = null;
	private Thread thread = null;
	
    public Sendm() {
    	// Setup happens in startApp.
    }

    /**
     * startApp: sets the static references within AppContext and starts
     * the MainController thread.
     */
    protected void startApp() {
    	// set the static references here.
    	AppContext.display = Display.getDisplay(this);
    	AppContext.midlet = this;
    	// Start the MainController unless it has already been started.
    	if(thread == null) {
    		// startApp runs again after each resume from pause; this guard keeps a second
    		// MainController and thread from being created.
    		worker = new MainController(this);
    		thread = new Thread(worker);
    		thread.start();
    	}
    }
    
    /**
     * restart: forget the current thread and start a new controller.
     */
    protected void restart() {
    	// Clearing the reference lets the guard in startApp pass, so a new MainController and
    	// thread are created. The previous thread is not touched here.
    	thread = null;
    	startApp();
    }

    /**
     * pauseApp: nothing is done on pause.
     * @see javax.microedition.midlet.MIDlet#pauseApp()
     */
    protected void pauseApp() {

    }

    /**
     * destroyApp: this event stops MIDlet execution, shutting everything
     * down.
     * @see javax.microedition.midlet.MIDlet#destroyApp(boolean)
     */
    protected void destroyApp(boolean unconditional) {
    	// tell the main controller to clean up.
    	worker.cleanup(false);
    	worker = null;
    }

}
