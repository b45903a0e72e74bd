package app.panorama.render;

import org.junit.jupiter.api.Test;

import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The viewer's jobs, against the IIP server that ./iipserver.sh test starts
 * (IIP_URL). Its sample panoramas are red, lime, blue and yellow by quarter
 * of longitude from 0, white above 60 degrees, with grey grid lines.
 */
public class PanoramaRendererTest {

    /**
     * Null when IIP_URL is unset.
     */
    static final String url = System.getenv("IIP_URL");
    static final int RED = 0xff0000, LIME = 0x00ff00, BLUE = 0x0000ff, YELLOW = 0xffff00,
            WHITE = 0xffffff, BLACK = 0;

    /**
     * Opens a 400x300 view as the start does, looking at yaw degrees.
     */
    static PanoramaRenderer view(String image, float yaw, float pan, String... settings) {
        PanoramaRenderer renderer = PanoramaViewer.open(url, image, settings);
        renderer.setSize(400, 300);
        renderer.yaw = (float) Math.toRadians(yaw);
        renderer.pan = pan;
        return renderer;
    }

    static void draw(PanoramaRenderer renderer) {
        // Paints off screen; the tests read the frame from renderer.buffer.
        renderer.paint(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB).getGraphics());
    }

    static int paint(PanoramaRenderer renderer, int x, int y) {
        draw(renderer);
        // The frame is 400 px wide and stored row by row; the alpha is masked off.
        return renderer.buffer.pixels[y * 400 + x] & 0xffffff;
    }

    /**
     * Paints until the pixel has the expected color, for 10 s at most.
     */
    static int pixel(PanoramaRenderer renderer, int x, int y, int expected) throws InterruptedException {
        int rgb = paint(renderer, x, y);
        // Tiles arrive on other threads, so this paints again every 50 ms. After 10 s it returns
        // the last color, which the assertion then reports.
        for (long end = System.currentTimeMillis() + 10000;
             !close(expected, rgb) && System.currentTimeMillis() < end; rgb = paint(renderer, x, y))
            Thread.sleep(50);
        return rgb;
    }

    static int centre(PanoramaRenderer renderer, int expected) throws InterruptedException {
        return pixel(renderer, 200, 150, expected);
    }

    /**
     * Colors of JPEG tiles: each channel within 40.
     */
    public static boolean close(int expected, int rgb) {
        for (int shift = 0; shift < 24; shift += 8)
            if (Math.abs(((expected >> shift) & 0xff) - ((rgb >> shift) & 0xff)) > 40)
                return false;
        return true;
    }

    public static void assertColor(int expected, int rgb) {
        assertTrue(close(expected, rgb), String.format("expected %06x, got %06x", expected, rgb));
    }

    static void mouse(PanoramaRenderer renderer, int id, int x, int y) {
        // No modifiers, one click, no popup trigger, left button.
        renderer.dispatchEvent(new MouseEvent(renderer, id, 0, 0, x, y, 1, false, MouseEvent.BUTTON1));
    }

    @Test
    void viewShowsThePanoramaOnBothQuadSizes() throws InterruptedException {
        // 8192 px wide: 64-px quads
        assertColor(RED, centre(view("sample.tif", 30, 0.2f), RED));
        // 1500 px wide: 32-px quads
        assertColor(LIME, centre(view("small.tif", 120, 0.2f), LIME));
    }

    @Test
    void draggingTurnsTheViewAndFetchesOnRelease() throws InterruptedException {
        PanoramaRenderer renderer = view("sample.tif", 30, 0.2f);
        // Waits for the tiles around the start before dragging.
        centre(renderer, RED);
        // 214 px to the right turn the view 50 degrees left, across the seam;
        // the whole rows are loaded
        mouse(renderer, MouseEvent.MOUSE_PRESSED, 100, 150);
        mouse(renderer, MouseEvent.MOUSE_DRAGGED, 314, 150);
        assertColor(YELLOW, paint(renderer, 200, 150));
        // Up past the pole: while dragging, rows not loaded stay blank
        mouse(renderer, MouseEvent.MOUSE_DRAGGED, 314, 1000);
        // The clamp stops at POLE, 1.5707, just short of π/2.
        assertTrue(renderer.pan > 1.57f && renderer.pan < Math.PI / 2);
        assertColor(BLACK, paint(renderer, 200, 100));
        mouse(renderer, MouseEvent.MOUSE_RELEASED, 314, 1000);
        assertColor(WHITE, pixel(renderer, 200, 100, WHITE));
        // The wheel zooms out up to 90 degrees
        renderer.dispatchEvent(new MouseWheelEvent(renderer, MouseEvent.MOUSE_WHEEL, 0, 0, 200, 150,
                0, false, MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, 30));
        // 90 degrees is MAX_FOV.
        assertEquals(Math.PI / 2, renderer.fovY, 1e-4);
    }

    @Test
    void cylindricalPanoramaReachesUpTo81Degrees() throws InterruptedException {
        PanoramaRenderer renderer = view("sample.tif", 210, 3, "projection=1");
        assertEquals(Math.toRadians(81), renderer.pitchStart, 1e-4);
        assertEquals(-Math.toRadians(81), renderer.pitchEnd, 1e-4);
        renderer.clampViewAngles();
        // Pan 3 is clamped so that the top edge of the view meets pitchStart.
        assertEquals(renderer.pitchStart - renderer.fovY / 2, renderer.pan, 1e-4);
        renderer.pan = 0.2f;
        // Yaw 210 lies in the third quarter, which is blue.
        assertColor(BLUE, centre(renderer, BLUE));
    }

    @Test
    void settingsShapeTheView() throws InterruptedException {
        // The grey of pure red is 255 * 77 >> 8 = 76, so 0x4c in each channel.
        assertColor(0x4c4c4c, centre(view("sample.tif", 30, 0.2f, "mode=1"), 0x4c4c4c));
        // 180 x 90 degrees: longitude 60 is a third of the image
        PanoramaRenderer part = view("sample.tif", 60, 0.2f,
                "lonStart=0", "lonEnd=180", "pitchStart=45", "pitchEnd=-45");
        assertColor(LIME, centre(part, LIME));
        // Longitudes from -90: a drag to just below 0 stays there
        PanoramaRenderer below = view("sample.tif", 0, 0.2f, "lonStart=-90", "lonEnd=90");
        mouse(below, MouseEvent.MOUSE_PRESSED, 200, 150);
        mouse(below, MouseEvent.MOUSE_DRAGGED, 220, 150);
        mouse(below, MouseEvent.MOUSE_RELEASED, 220, 150);
        assertColor(LIME, centre(below, LIME));
        // Only the visible columns either side of the seam are requested
        PanoramaRenderer seam = view("sample.tif", 5, 0.2f, "partial=true", "fov=60");
        // With fov 60 and a 4:3 view, pixel 100 is about 21 degrees left of yaw 5, at longitude
        // -16. So the columns left of the seam are requested too.
        assertColor(YELLOW, pixel(seam, 100, 150, YELLOW));
        assertColor(RED, pixel(seam, 300, 150, RED));
    }

    public static String errorsOf(Runnable job) {
        PrintStream err = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // System.err is swapped for the job and restored in finally, even when the job throws.
        System.setErr(new PrintStream(out, true));
        try {
            job.run();
        } finally {
            System.setErr(err);
        }
        return out.toString();
    }

    @Test
    void errorsAreShownAndPrinted() {
        // An array, because the lambda can only assign into an effectively final variable.
        PanoramaRenderer[] projection = {null};
        assertTrue(errorsOf(() -> projection[0] = view("sample.tif", 0, 0, "projection=2"))
                .contains("Unsupported projection: The projection must be 0"));
        // Shown in place of the view: no frame is rendered
        draw(projection[0]);
        assertNull(projection[0].buffer);
        PanoramaRenderer narrow = view("narrow.tif", 0, 0);
        assertTrue(errorsOf(() -> draw(narrow)).contains("Image too small: A panorama must be"));
        assertTrue(errorsOf(() -> PanoramaViewer.open("nonsense", "sample.tif"))
                .contains("no protocol: nonsense"));
        PanoramaRenderer unknown = view("unknown.tif", 0, 0);
        assertEquals("Cannot reach the image server.\nNo answer from the image server.\n",
                errorsOf(() -> draw(unknown)));
    }

    @Test
    void mathsOfTheRenderer() {
        PanoramaRenderer renderer = view("sample.tif", -10, 0.3f);
        // sampleUv() needs the center, set by hand here because no frame has been drawn.
        renderer.centerX = 200;
        renderer.centerY = 150;
        float[] uv = new float[2];
        renderer.sampleUv(200, 150, uv);
        assertEquals(1 - 10 / 360f, uv[0], 1e-4);
        assertEquals((Math.PI / 2 - 0.3) / Math.PI, uv[1], 1e-4);
        // The top edge of a 90-degree view at pan 0 is at 45 degrees
        renderer.pan = 0;
        renderer.fovY = (float) Math.PI / 2;
        renderer.sampleUv(200, 0, uv);
        assertEquals(0.25, uv[1], 1e-4);
        // On a cylinder from 60 to -60 degrees, v follows the tangent
        renderer.projection = 1;
        renderer.pitchStart = (float) Math.toRadians(60);
        renderer.pitchEnd = -renderer.pitchStart;
        renderer.sampleUv(200, 0, uv);
        assertEquals((1 - Math.sqrt(3)) / (-2 * Math.sqrt(3)), uv[1], 1e-4);
        // Bilinear filtering blends each channel; the blend is opaque
        assertEquals(0xff7f4020, RenderBase.lerpRgb(0x000000, 0xfe8040, 32768));
    }
}
