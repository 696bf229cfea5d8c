import javax.microedition.lcdui.Graphics;

/**
 * A text drawn by a Skin.
 */
public interface SkinPart {

    void draw(int x, int y, Graphics g);

    int getWidth();

    int getHeight();

    void setAlignment(int alignment);

    void layout(int firstLineWidth, int lineWidth, int lineSpacing, int alignment);
}
