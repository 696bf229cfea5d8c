import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

/**
 * A text entry item: its label above a box with the text and a caret. Typed characters are added
 * at the end and CLEAR (or backspace) takes the last one away. With TextField.PHONENUMBER
 * only 0-9, +, * and # are taken; with TextField.ANY any printable character. On a Canvas the
 * emulator gives a typed character as its char code.
 */
public class NumberField extends TextItem {

    private static final int KEY_CLEAR = -8;
    private static final int KEY_BACKSPACE = 8;
    private static final int BOX_PADDING = 2;

    /** The style of the text, as a screen sets it. */
    public Style textStyle;

    private final String label;
    private final int maxLength;
    private final int constraints;

    public NumberField(String label, String text, int maxLength, int constraints) {
        this(label, text, maxLength, constraints, null);
    }

    public NumberField(String label, String text, int maxLength, int constraints, Style style) {
        super(null, text, style);
        this.label = label;
        this.maxLength = maxLength;
        this.constraints = constraints;
    }

    public String getValue() {
        return getText();
    }

    public void setValue(String value) {
        setText(value);
    }

    /**
     * Sets the text and tells the screen's Filterable listener.
     */
    public void setTextWithStyle(String text, Style newStyle) {
        super.setTextWithStyle(text, newStyle);
        Form3 host = getHost();
        if (host != null && host.filterListener != null) {
            host.filterListener.filterItems(this);
        }
    }

    public void applyStyle(Style style, int state) {
        loadStyle(style);
        invalidate();
    }

    public void setActive(boolean active) {
        this.active = active;
        repaint();
    }

    public void refresh() {
        repaint();
    }

    public boolean handleCommand(Command c) {
        return false;
    }

    protected boolean handleKeyPressed(int keyCode, int gameAction) {
        String value = getText();
        if (keyCode == KEY_CLEAR || keyCode == KEY_BACKSPACE) {
            if (value.length() == 0) return false;
            setText(value.substring(0, value.length() - 1));
            return true;
        }
        boolean accepted;
        if (constraints == TextField.PHONENUMBER) {
            accepted = (keyCode >= '0' && keyCode <= '9') || keyCode == '+' || keyCode == '*' || keyCode == '#';
        } else {
            accepted = keyCode >= ' ' && keyCode != 127;
        }
        if (!accepted) return false;
        if (value.length() < maxLength) {
            setText(value + (char) keyCode);
        }
        return true;
    }

    protected boolean handleKeyRepeated(int keyCode, int gameAction) {
        if (keyCode == KEY_CLEAR || keyCode == KEY_BACKSPACE) {
            return handleKeyPressed(keyCode, gameAction);
        }
        return false;
    }

    protected void layout(int firstLineWidth, int lineWidth) {
        Font font = getFont();
        width = firstLineWidth;
        height = font.getHeight() + 2 * BOX_PADDING + 2;
        if (label != null) {
            height += font.getHeight();
        }
    }

    public void paintText(int x, int y, int leftBorder, int rightBorder, Graphics g) {
        Font font = getFont();
        int w = rightBorder - x;
        g.setColor(0xFFFFFF);
        g.fillRect(x, y, w, height);
        g.setFont(font);
        if (label != null) {
            g.setColor(color);
            g.drawString(label, x, y, Graphics.TOP | Graphics.LEFT);
            y += font.getHeight();
        }
        int boxHeight = font.getHeight() + 2 * BOX_PADDING + 2;
        // the field being typed in: the focused one, or one outside any container (a search field)
        boolean editing = hasFocus || parent == null;
        g.setColor(editing ? 0x3060C0 : 0x909090);
        g.drawRect(x, y, w - 1, boxHeight - 1);
        String value = getText();
        int textWidth = font.stringWidth(value);
        int textX = x + BOX_PADDING + 1;
        int room = w - 2 * BOX_PADDING - 4;
        if (textWidth > room) {
            // the end of a long text shows
            textX -= textWidth - room;
        }
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        g.clipRect(x + 1, y + 1, w - 2, boxHeight - 2);
        g.setColor(color);
        g.drawString(value, textX, y + BOX_PADDING + 1, Graphics.TOP | Graphics.LEFT);
        if (editing) {
            int caretX = textX + textWidth + 1;
            g.drawLine(caretX, y + BOX_PADDING, caretX, y + boxHeight - BOX_PADDING - 1);
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }
}
