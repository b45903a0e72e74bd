package app.viewer.image;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.DirectColorModel;
import java.awt.image.MemoryImageSource;

/**
 * An off-screen frame: RGB pixels and the image that shows them.
 */
public class ImageBuffer {

    public final int width;
    public final int height;
    /**
     * The pixels, row by row, 0xRRGGBB
     */
    public final int[] pixels;
    /**
     * The image of the pixels, as of the last finish()
     */
    public final Image image;
    /**
     * The source of the image
     */
    private final MemoryImageSource source;

    public ImageBuffer(int width, int height) {
        this.width = width;
        this.height = height;
        pixels = new int[width * height];
        source = new MemoryImageSource(width, height,
                new DirectColorModel(24, 0xff0000, 0xff00, 0xff), pixels, 0, width);
        source.setAnimated(true);
        image = Toolkit.getDefaultToolkit().createImage(source);
    }

    /**
     * Hands the pixels to the image.
     */
    public void finish() {
        source.newPixels();
    }
}
