package app.panorama.render;

import app.viewer.core.panorama.text.MessageCatalog;

import java.awt.Frame;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Arrays;

/**
 * Starts the viewer: a window showing a panorama that an IIP server hands
 * out. Dragging turns the view, the mouse wheel zooms.
 */
public class PanoramaViewer extends MouseAdapter {

    private static final String usage = "usage: java -jar panorama-viewer.jar URL IMAGE [name=value ...]\n"
            + "settings: projection (0, 1), fov, mode (0, 1), partial (true, false),\n"
            + "pitchStart, pitchEnd, lonStart, lonEnd (angles in degrees)";

    private final RenderBase view;
    private int lastX, lastY;

    private PanoramaViewer(RenderBase view) {
        this.view = view;
    }

    /**
     * @param args URL of the IIP server, the image's name there, then settings
     */
    public static void main(String[] args) {
        if (args.length < 2) {
            System.err.println(usage);
            System.exit(2);
        }
        PanoramaRenderer renderer = open(args[0], args[1], Arrays.copyOfRange(args, 2, args.length));
        Frame frame = new Frame(args[1]);
        frame.add(renderer);
        frame.setSize(800, 600);
        frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                renderer.releaseImage();
                System.exit(0);
            }
        });
        frame.setVisible(true);
    }

    /**
     * Creates the view of an image, moved by the mouse.
     *
     * @param url      The URL of the IIP server
     * @param image    The image's name there
     * @param settings name=value
     * @return The view
     */
    static PanoramaRenderer open(String url, String image, String... settings) {
        PanoramaRenderer renderer = new PanoramaRenderer(new MessageCatalog(), image);
        renderer.settings.tileBase = url;
        for (String setting : settings) {
            String[] pair = setting.split("=", 2);
            switch (pair[0]) {
                case "projection": renderer.projection = Integer.parseInt(pair[1]); break;
                case "fov": renderer.applyFov(radians(pair[1])); break;
                case "mode": renderer.settings.mode = Integer.parseInt(pair[1]); break;
                case "partial": renderer.partialUpdate = Boolean.parseBoolean(pair[1]); break;
                case "pitchStart": renderer.pitchStart = radians(pair[1]); break;
                case "pitchEnd": renderer.pitchEnd = radians(pair[1]); break;
                case "lonStart": renderer.lonStart = radians(pair[1]); break;
                case "lonEnd": renderer.lonEnd = radians(pair[1]); break;
                default: throw new IllegalArgumentException(setting + "\n" + usage);
            }
        }
        PanoramaViewer mouse = new PanoramaViewer(renderer);
        renderer.addMouseListener(mouse);
        renderer.addMouseMotionListener(mouse);
        renderer.addMouseWheelListener(mouse);
        renderer.clampViewAngles();
        renderer.allocateBuffers();
        renderer.ensureLoaderReady();
        return renderer;
    }

    private static float radians(String degrees) {
        return (float) Math.toRadians(Float.parseFloat(degrees));
    }

    @Override
    public void mousePressed(MouseEvent e) {
        lastX = e.getX();
        lastY = e.getY();
    }

    /**
     * Moves the image with the mouse; only cached tiles are drawn meanwhile.
     */
    @Override
    public void mouseDragged(MouseEvent e) {
        float perPixel = view.fovY / view.getHeight();
        view.yaw -= (e.getX() - lastX) * perPixel;
        view.pan += (e.getY() - lastY) * perPixel;
        mousePressed(e);
        view.interacting = view.animating = true;
        view.clampViewAngles();
        view.scheduleRepaint();
    }

    /**
     * Repaints, requesting the missing tiles.
     */
    @Override
    public void mouseReleased(MouseEvent e) {
        view.interacting = view.animating = false;
        view.scheduleRepaint();
    }

    @Override
    public void mouseWheelMoved(MouseWheelEvent e) {
        view.applyFov(view.fovY * (float) Math.pow(1.1, e.getWheelRotation()));
        view.clampViewAngles();
        view.scheduleRepaint();
    }
}
