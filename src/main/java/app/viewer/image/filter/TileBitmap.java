package app.viewer.image.filter;

import java.awt.image.RGBImageFilter;
import java.util.BitSet;

/**
 * The tiles requested and not yet arrived, one bit a tile. As an image
 * filter it darkens the view while they are on their way.
 */
public class TileBitmap extends RGBImageFilter {

    /**
     * The bits of the tiles on their way
     */
    public final BitSet bits = new BitSet();

    /**
     * @return The number of tiles on their way
     */
    public int getCount() {
        return bits.cardinality();
    }

    /**
     * Halves each channel of a pixel.
     */
    @Override
    public int filterRGB(int x, int y, int rgb) {
        return (rgb & 0xff000000) | ((rgb >> 1) & 0x7f7f7f);
    }
}
