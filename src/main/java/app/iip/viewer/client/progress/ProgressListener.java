package app.iip.viewer.client.progress;

/**
 * Follows the fetch of a level loader.
 */
public interface ProgressListener {

    /**
     * Called after each tile that arrived.
     *
     * @param percent The part of the requested tiles read so far
     */
    void setProgress(int percent);

    /**
     * Called when the fetch has ended.
     */
    void finished();
}
