import javax.microedition.lcdui.Graphics;

/**
 * A border drawn over an item's bounds. layer holds the border's thickness.
 */
public abstract class Renderable {

    public int layer;

    public abstract void paint(int x, int y, int width, int height, Graphics g);
}
