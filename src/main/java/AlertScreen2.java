import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

/**
 * An alert screen: an image beside a text, with commands. It stays until a command is chosen,
 * or, with a timeout other than Alert.FOREVER, until the time is up; then it ends.
 */
public class AlertScreen2 extends Form2 {

    /** Given to the command listener when a timed alert ends. */
    public static final Command okCommand = new Command("OK", Command.OK, 1);

    protected final IconItem body;
    protected AlertType alertType;
    protected int timeout = Alert.FOREVER;
    private Timer timer;

    public AlertScreen2(String title, String text, Image image, AlertType type, Style style) {
        super(title, style);
        this.alertType = type;
        body = new IconItem(text, image, style);
        addItem(body);
    }

    public void setAlertType(AlertType type) {
        this.alertType = type;
    }

    public void setImage(Image image) {
        body.setIcon(image);
    }

    public void setText(String text) {
        body.setText(text);
    }

    public void setTextWithStyle(String text, Style style) {
        body.setTextWithStyle(text, style);
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    /** Takes every command off the alert. */
    public void reset() {
        clearCommands();
    }

    protected void showNotify() {
        super.showNotify();
        if (alertType != null) alertType.playSound(AppContext.display);
        if (timeout != Alert.FOREVER && timer == null) {
            timer = new Timer();
            timer.schedule(new TimerTask() {
                public void run() {
                    timer = null;
                    end();
                }
            }, timeout);
        }
    }

    protected void hideNotify() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        super.hideNotify();
    }

    /** The time is up: the listener gets okCommand. */
    protected void end() {
        executeCommand(okCommand);
    }
}
