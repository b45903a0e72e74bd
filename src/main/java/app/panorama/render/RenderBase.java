package app.panorama.render;

import app.viewer.core.panorama.text.MessageCatalog;
import app.viewer.image.ImageBuffer;

import java.awt.Canvas;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;

/**
 * The base of a panorama view: the AWT component that paints the frames of
 * its renderer. It holds the view angles and the extent of the image, and
 * supplies the messages that the tile loader asks for.
 */
public abstract class RenderBase extends Canvas
        implements app.iip.viewer.client.messages.MessageCatalog {

    /**
     * The limits of the vertical field of view
     */
    private static final float MIN_FOV = (float) Math.toRadians(5),
            MAX_FOV = (float) Math.toRadians(90);
    /**
     * The highest view angle at a pole: just short of it, as straight up
     * the yaw would be lost
     */
    private static final float POLE = 1.5707f;

    /**
     * The settings of a view
     */
    public static class Settings {
        /**
         * The URL of the IIP server, without a trailing slash
         */
        public String tileBase;
        /**
         * The display mode; 1 shows the view in grey
         */
        public int mode;

        public int getMode() {
            return mode;
        }
    }

    /**
     * The frame; dropped when the size changes, allocated by renderFrame()
     */
    protected ImageBuffer buffer;
    /**
     * The size of the component
     */
    protected Dimension surface = new Dimension();
    /**
     * The center of the view, and its size
     */
    protected float centerX, centerY;
    protected int viewWidth, viewHeight;
    /**
     * The size of the image at its highest level
     */
    protected int imageWidth, imageHeight;
    /**
     * 0 spherical, 1 cylindrical
     */
    protected int projection;
    /**
     * The vertical field of view
     */
    protected float fovY = (float) Math.toRadians(70);
    /**
     * The heading, the vertical view angle (> 0 looking up) and the
     * rotation about the view axis, which stays 0
     */
    protected float yaw, pan, pitch;
    /**
     * Cos and sine of pan
     */
    protected float cosRoll = 1.0f, sinRoll;
    /**
     * The latitudes of the image's top and bottom rows
     */
    protected float pitchStart = (float) Math.PI / 2, pitchEnd = -(float) Math.PI / 2;
    /**
     * The longitudes of the image's left and right edges; equal for a
     * full 360
     */
    protected float lonStart, lonEnd;
    /**
     * Set while the user moves the view: only cached tiles are drawn
     */
    protected boolean interacting, animating;
    /**
     * Set to request only the visible columns
     */
    protected boolean partialUpdate;
    /**
     * settings and config are the same object, so a change made through either one is seen through
     * both.
     */
    protected final Settings settings = new Settings();
    protected final Settings config = settings;
    /**
     * The scan converter's x, u and v at the left and right edges and
     * along a scanline, and their steps
     */
    protected final float[] leftPos = new float[3], leftStep = new float[3],
            rightPos = new float[3], rightStep = new float[3],
            posVec = new float[3], stepVec = new float[3];
    /**
     * The image's name on the server
     */
    protected final String context;
    /**
     * The messages shown to the user
     */
    private final MessageCatalog bundle;
    /**
     * The lines shown in place of the view after a failure
     */
    private String[] failure;

    /**
     * onCreate() runs from here, before a subclass's field initializers and constructor body, so
     * it must not rely on them.
     */
    protected RenderBase(MessageCatalog bundle, String uuid) {
        this.bundle = bundle;
        context = uuid;
        onCreate();
    }

    protected abstract Image renderFrame();

    protected abstract void releaseImage();

    protected abstract void createLoader();

    /**
     * Called once when the component is created.
     */
    protected abstract void onCreate();

    /**
     * Drops the frame; the next frame allocates one.
     */
    public void allocateBuffers() {
        buffer = null;
    }

    /**
     * Paints the view anew once the loader is there.
     */
    protected void ensureLoaderReady() {
        scheduleRepaint();
    }

    /**
     * Paints straight over the old frame without the background clear of the default update(), so
     * frames follow each other without a blank flash.
     */
    @Override
    public void update(Graphics g) {
        paint(g);
    }

    /**
     * Paints the current frame, or the failure in its place. The frame has
     * no image observer: it would repaint on each new frame.
     */
    @Override
    public void paint(Graphics g) {
        Dimension size = getSize();
        // A new size drops the frame so that renderFrame() allocates one that matches.
        if (!size.equals(surface)) {
            surface = size;
            buffer = null;
        }
        // While a failure is set, no frame is rendered and buffer stays null.
        if (failure != null) {
            g.clearRect(0, 0, surface.width, surface.height);
            for (int i = 0; i < failure.length; i++)
                g.drawString(failure[i], 20, 30 + 20 * i);
            return;
        }
        Image image = renderFrame();
        if (image != null)
            g.drawImage(image, 0, 0, null);
    }

    protected void scheduleRepaint() {
        repaint();
    }

    /**
     * Shows a failure in place of the view and prints it.
     *
     * @param lines The title and the message
     */
    protected void fail(String... lines) {
        failure = lines;
        System.err.println(String.join(": ", lines));
        scheduleRepaint();
    }

    protected void reportError(String message) {
        fail(message);
    }

    /**
     * @param id The id of an error message, such as "iip04"
     * @return The message
     */
    protected String text(String id) {
        return getMessage("resource/error." + id);
    }

    @Override
    public String getMessage(String key) {
        return bundle.getMessage(key);
    }

    /**
     * Mode 1: turns the frame grey.
     */
    protected void applyMode() {
        // Needs a frame: buffer must have been allocated by renderFrame().
        int[] pixels = buffer.pixels;
        for (int i = 0; i < pixels.length; i++) {
            int rgb = pixels[i];
            // The weights 77, 151 and 28 add up to 256, so the shift keeps grey within 0..255.
            // Pure red gives 255 * 77 >> 8 = 76, which is 0x4c in each channel.
            int grey = (((rgb >> 16) & 0xff) * 77 + ((rgb >> 8) & 0xff) * 151
                    + (rgb & 0xff) * 28) >> 8;
            // Multiplying by 0x10101 copies grey into all three channels, and the alpha is set
            // opaque.
            pixels[i] = 0xff000000 | grey * 0x10101;
        }
    }

    /**
     * Sets the vertical field of view within its limits.
     *
     * @param fov The field of view
     */
    protected void applyFov(float fov) {
        fovY = clamp(fov, MIN_FOV, MAX_FOV);
    }

    /**
     * Keeps fov, pan and yaw inside the image. A spherical view may look
     * past a pole that the image reaches.
     */
    public void clampViewAngles() {
        // The view is never taller than the image's latitude span. applyFov() then keeps it within
        // 5 to 90 degrees, so a span under 5 degrees still gives 5.
        applyFov(Math.min(fovY, pitchStart - pitchEnd));
        // Pan limits that keep the top and bottom edges of the view inside the image.
        float top = pitchStart - fovY / 2, bottom = pitchEnd + fovY / 2;
        if (projection == 0 && pitchStart >= (float) Math.PI / 2)
            top = POLE;
        if (projection == 0 && pitchEnd <= -(float) Math.PI / 2)
            bottom = -POLE;
        pan = clamp(pan, bottom, top);
        float turn = 2.0f * (float) Math.PI;
        // The remainder keeps the sign of yaw, so a negative yaw is brought into 0..2π by the next
        // step.
        yaw %= turn;
        if (yaw < 0)
            yaw += turn;
        // A span below 0.001 counts as a full turn, with no limit on yaw.
        if (lonEnd - lonStart >= 0.001f) {
            // The yaw within half a turn of the image's middle, which may lie below 0
            yaw -= turn * Math.round((yaw - (lonStart + lonEnd) / 2) / turn);
            // The longitude half-width of the view at its corners nearer
            // the pole, where meridians converge
            float aspect = getHeight() > 0 ? (float) getWidth() / getHeight() : 1.0f;
            float t = (float) Math.tan(fovY / 2);
            // At pan 0, with a 70-degree field of view and a 4:3 component, this is atan(0.700 *
            // 1.333), about 43 degrees.
            float half = (float) Math.atan2(t * aspect, Math.cos(pan) - Math.abs(Math.sin(pan)) * t);
            yaw = clamp(yaw, lonStart + half, lonEnd - half);
        }
    }

    /**
     * Takes yaw and pan from a view vector.
     *
     * @param wc The view vector
     */
    public void updateAngles(float[] wc) {
        // This is the inverse of computeViewVector(). atan2 takes ratios, so wc need not be of
        // unit length.
        yaw = (float) Math.atan2(-wc[0], wc[2]);
        pan = (float) Math.atan2(wc[1], Math.sqrt(wc[0] * wc[0] + wc[2] * wc[2]));
        cosRoll = (float) Math.cos(pan);
        sinRoll = (float) Math.sin(pan);
    }

    /**
     * @param v Receives the direction of the view center
     */
    protected void computeViewVector(float[] v) {
        // Yaw 0 and pan 0 look along +z, and a positive yaw turns the view towards -x.
        v[0] = (float) (-Math.cos(pan) * Math.sin(yaw));
        v[1] = (float) Math.sin(pan);
        v[2] = (float) (Math.cos(pan) * Math.cos(yaw));
    }

    /**
     * Computes the texture coordinates seen at a screen pixel: the inverse
     * of the renderer's projection. They are not clamped.
     *
     * @param x  The x of the pixel
     * @param y  The y of the pixel, downwards
     * @param uv Receives u and v
     */
    protected void sampleUv(float x, float y, float[] uv) {
        float t = (float) Math.tan(fovY * 0.5f);
        // a and b are scaled by centerY, so the top row (b = t) lies fovY/2 above the center. With
        // fovY at 90 degrees and pan 0, that row is at 45 degrees, giving v = 0.25.
        float a = (x - centerX) * t / centerY, b = (centerY - y) * t / centerY;
        float cosP = (float) Math.cos(pitch), sinP = (float) Math.sin(pitch);
        float cosR = (float) Math.cos(pan), sinR = (float) Math.sin(pan);
        float cosY = (float) Math.cos(yaw), sinY = (float) Math.sin(yaw);
        // Undo the rotations around the z, x and y axes
        float p5 = cosP * a + sinP * b, p6 = -sinP * a + cosP * b;
        // d is the depth of the ray after the pan, before the yaw turns it.
        float dy = cosR * p6 + sinR, d = -sinR * p6 + cosR;
        float dx = -cosY * p5 - sinY * d, dz = -sinY * p5 + cosY * d;
        float phi = (float) Math.atan2(-dx, dz);
        // phi is brought into 0..2π. For a full turn, yaw -10 degrees at the center gives u =
        // 350/360.
        if (phi < 0)
            phi += 2.0f * (float) Math.PI;
        // Outside a partial span, u falls below 0 or above 1.
        if (lonEnd - lonStart < 0.001f)
            uv[0] = phi / (2.0f * (float) Math.PI);
        else
            uv[0] = (phi - lonStart) / (lonEnd - lonStart);
        float horizontal = (float) Math.sqrt(dx * dx + dz * dz);
        if (projection == 0) {
            // Spherical: v runs linearly with latitude, from 0 at pitchStart to 1 at pitchEnd.
            uv[1] = ((float) Math.atan2(dy, horizontal) - pitchStart)
                    / (pitchEnd - pitchStart);
        } else {
            float tanStart = (float) Math.tan(pitchStart);
            // Cylindrical: v is linear in the tangent of latitude. From 60 to -60 degrees, a ray
            // at 45 degrees gives (1 - √3) / (-2√3), about 0.211.
            uv[1] = (dy / horizontal - tanStart)
                    / ((float) Math.tan(pitchEnd) - tanStart);
        }
    }

    /**
     * Sets up the walk along a quad edge.
     *
     * @param a    The upper corner {x, y, u, v}
     * @param b    The lower corner
     * @param pos  Receives x, u and v at the middle of scanline y
     * @param step Receives their steps per scanline
     * @param y    The scanline
     */
    protected void lerpSpan(float[] a, float[] b, float[] pos, float[] step, int y) {
        // Samples at the middle of the scanline: for a corner at y 10.2, scanline 10 is sampled
        // 0.3 below it.
        float dy = b[1] - a[1], offset = y + 0.5f - a[1];
        for (int i = 0; i < 3; i++) {
            // k skips index 1, the corner's y, so x, u and v come from indexes 0, 2 and 3.
            int k = i == 0 ? 0 : i + 1;
            step[i] = (b[k] - a[k]) / dy;
            pos[i] = a[k] + offset * step[i];
        }
    }

    /**
     * Blends two colors.
     *
     * @param c0 The first color
     * @param c1 The second color
     * @param f  The weight of c1, a 16-bit fraction
     * @return The opaque blend
     */
    protected static int lerpRgb(int c0, int c1, int f) {
        // The alphas of c0 and c1 are ignored, and the result is always opaque.
        int rgb = 0xff000000;
        for (int shift = 0; shift < 24; shift += 8) {
            int a = (c0 >> shift) & 0xff, b = (c1 >> shift) & 0xff;
            // f runs from 0 (c0) to 65536 (c1), so 32768 blends 0x000000 and 0xfe8040 into
            // 0x7f4020. Division truncates towards zero, which keeps each channel between a and b.
            rgb |= (a + (b - a) * f / 65536) << shift;
        }
        return rgb;
    }

    protected static float clamp(float value, float min, float max) {
        return value < min ? min : value > max ? max : value;
    }

    protected static int clamp(int value, int min, int max) {
        return value < min ? min : value > max ? max : value;
    }
}
