// Stand-in for javax.microedition.pim.PIMException of the phone's phone book (JSR 75),
// thrown by the phone book stand-in of stubs/ (see PIM.java).
package javax.microedition.pim;

public class PIMException extends Exception {

    public PIMException(String message) {
        super(message);
    }
}
