package app.viewer.core.panorama.event;

/**
 * Follows the tile manager on behalf of a view.
 */
public interface ProgressListener {

    /**
     * Called when a fetch has ended.
     */
    void refresh();

    /**
     * Called after each tile that arrived.
     *
     * @param count The part of the requested tiles read so far, in percent
     */
    void requestRepaint(int count);

    /**
     * Called once nothing is left to fetch.
     */
    void onIdle();
}
