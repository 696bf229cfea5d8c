/**
 * A dirty rectangle: the union of the areas added since the last reset, in screen coordinates.
 */
public class Region {

    /**
     * x and y are the top-left corner; right and bottom lie one past the last pixel, so the width
     * is right - x.
     */
    private int x, y, right, bottom;
    /**
     * False after construction or reset, when the bounds are zero and mean nothing; the first
     * non-empty rectangle sets it.
     */
    private boolean changed;

    public void addRect(int x, int y, int width, int height) {
        if (width <= 0 || height <= 0) return;
        // The first rectangle replaces the bounds, so the zeros left by reset are never merged in.
        if (!changed) {
            this.x = x;
            this.y = y;
            this.right = x + width;
            this.bottom = y + height;
            changed = true;
        } else {
            // Each edge only grows: (0,0,10,10) then (5,5,10,10) gives x 0, y 0, right and bottom
            // 15, so width and height 15.
            if (x < this.x) this.x = x;
            if (y < this.y) this.y = y;
            if (x + width > right) right = x + width;
            if (y + height > bottom) bottom = y + height;
        }
    }

    public boolean isChanged() {
        return changed;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getWidth() {
        return right - x;
    }

    public int getHeight() {
        return bottom - y;
    }

    public void reset() {
        changed = false;
        x = y = right = bottom = 0;
    }
}
