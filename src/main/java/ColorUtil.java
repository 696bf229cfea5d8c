import javax.microedition.lcdui.Graphics;

public final class ColorUtil {

    private ColorUtil() {
    }

    /**
     * Draws width x height ARGB pixels, rgb holding one row after another.
     */
    public static void drawRGB(int[] rgb, int x, int y, int width, int height, boolean processAlpha, Graphics g) {
        g.drawRGB(rgb, 0, width, x, y, width, height, processAlpha);
    }
}
