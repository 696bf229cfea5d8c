import javax.microedition.lcdui.Graphics;

/**
 * A border drawn over an item's bounds. thickness is the border's width in pixels.
 */
public abstract class Renderable {

    public int thickness;

    public abstract void paint(int x, int y, int width, int height, Graphics g);
}
