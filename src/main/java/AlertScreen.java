import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Image;

/**
 * A timed notice. When its time is up it sends its message through the host, or, without a
 * message, returns to the host's current screen.
 */
public class AlertScreen extends AlertScreen2 {

    private final SmsHost host;
    private final Message2 message;

    public AlertScreen(String title, SmsHost host) {
        this(title, null, null, AlertType.INFO, host, null);
    }

    public AlertScreen(String title, String text, Image image, AlertType type, SmsHost host, Message2 message) {
        super(title, text, image, type, AppContext.alertStyle);
        this.host = host;
        this.message = message;
    }

    protected void end() {
        if (message != null) {
            host.sendMessage(message);
        } else {
            host.refresh();
        }
    }
}
