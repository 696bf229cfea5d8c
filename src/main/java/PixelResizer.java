/**
 * Nearest-neighbour resizing of ARGB pixel arrays.
 */
public final class PixelResizer {

    private PixelResizer() {

    }
    /**
     * Result pixel (x, y) copies source pixel (x*s_w/d_w, y*s_h/d_h). Source rows are s_scan
     * apart. For example, s_w=4 and d_w=2 make x=1 read source column 2.
     */
    public static int[] resizePixels(int d_w, int d_h, int s_scan, int s_w, int s_h, int [] s_p) {
        final int[] d_p = new int[d_w*d_h];
        int d_yw, s_yw;
        for (int y = 0; y < d_h; y++) {
            d_yw = y * d_w;
            s_yw = y * s_h / d_h * s_scan;
            for (int x = 0; x < d_w; x++) {
                d_p[d_yw + x] = s_p[s_yw + x * s_w/ d_w];
            }
        }
        return d_p;
    }

}
