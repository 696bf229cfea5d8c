/*
 * Paints an optional background fill and one image inside the rectangle passed to drawContent,
 * placed there by its alignment and offsets. The image is loaded on the first draw after
 * construction or after unloadImage, and it is cached until unloadImage drops it. An IOException
 * during loading leaves the image null and still marks it loaded, so it is not retried until the
 * next unloadImage.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImagePainter extends Widget {

    private Image image;
    private int bgColor;
    private boolean loaded;
    private String path;
    private int alignment;
    private boolean centered;
    private int offsetX;
    private int offsetY;

    public ImagePainter(int bgcolor, String path, int align, int offsetX, int offsetY)  {
        this.bgColor = bgcolor;
        this.path = path;
        this.alignment = align;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        // Only the exact HCENTER|VCENTER anchor takes the centred path; any other mix goes through
        // the per-axis checks in drawContent.
        centered = align == (Graphics.HCENTER | Graphics.VCENTER);
        // without a path there is nothing to load
        loaded = path == null;
    }

    public void drawContent(int x, int y, int w, int h, Graphics g) {
        // The load is lazy and happens once; later draws reuse the cached image or, after a failed
        // load, draw nothing.
        if (!loaded) {
            try {
                image = AppContext.loadImage(path, this, false);
            }
            catch (IOException e) {}
            loaded = true;
        }
        // A bgColor of -1 means no background fill.
        if (bgColor != -1) {
            g.setColor(bgColor);
            g.fillRect(x, y, w, h);
        }
        // The offsets are applied before the alignment shift, so they move the anchor point in
        // every alignment.
        x += offsetX;
        y += offsetY;
        if (image != null) {
            if (centered) {
                x += w/2;
                y += h/2;
                g.drawImage(image, x, y, Graphics.HCENTER | Graphics.VCENTER);
            }
            else {
                // The anchor is moved to the point that the alignment names. For example, with
                // x=10 and w=100, HCENTER draws at 60, RIGHT at 110, and LEFT stays at 10.
                if ((alignment & Graphics.HCENTER) == Graphics.HCENTER) {
                    x += w/2;
                }
                else if ((alignment & Graphics.RIGHT) == Graphics.RIGHT) {
                    x += w;
                }
                if ((alignment & Graphics.VCENTER) == Graphics.VCENTER) {
                    y += h/2;
                }
                else if ((alignment & Graphics.BOTTOM) == Graphics.BOTTOM) {
                    y += h;
                }
                g.drawImage(image, x, y, alignment);
            }
        }

    }

    /**
     * Does nothing when there is no path, so an image-less painter never tries to load.
     */
    public void unloadImage() {
        if (path != null) {
            loaded = false;
            image = null;
        }
    }

    public ImagePainter() {}

}
