/*
 * Collects the missing tiles of one resolution level into a single query, fetches it on a
 * background thread and files the parsed tiles into a column-by-row grid. requestTile and
 * requestTileRange add "&til=level,index" or "level,first-last" parts, using row-major indices
 * (row * grid width + column), and raise tileCount. start launches run, which opens the query
 * through TileSource and parses tileCount Tile records in turn while reporting progress. stop sets
 * cancelled and spins until run clears running. tileCount is cleared only by resetCount or a
 * failed run.
 */
package app.tile.loader;

import app.iip.viewer.client.messages.MessageCatalog;
import app.iip.viewer.client.progress.ProgressListener;

import java.awt.Dimension;
import java.io.DataInputStream;
import java.net.URL;

public class TileLoader implements Runnable {

    private static final String fifPrefix = "fif=";
    private static final String tilPrefix = "&til=";
    private static final String objSuffix = "&obj=iip,1.0";

    private static final char separator = ',';
    private static final char rangeSeparator = '-';

    private int level;
    /**
     * Number of tile records the pending query asks for; readTiles reads exactly this many unless
     * cancelled.
     */
    public int tileCount;
    private byte[][] palettes;
    /**
     * Set by start, cleared as the last step of run and polled by stop.
     */
    private volatile boolean running;
    private String fifName;
    private volatile boolean cancelled;
    private URL url;
    private ProgressListener progressListener;
    private TileSource source;
    /**
     * Holds "fif=" plus the name and the appended tile parts; openStream resets it to that base
     * after every open.
     */
    private StringBuffer request;
    private MessageCatalog owner;

    public Tile[][] tiles;
    public Dimension tileSize;
    public Dimension tileGrid;

    public TileLoader(MessageCatalog owner, int level, Dimension tileGrid, Dimension tileSize, TileSource source, String fifName, ProgressListener progressListener, byte palettes[][]) {
        this.owner = owner;
        this.level = level;
        // Indexed [column][row], so tiles[x][y] is the tile at column x and row y.
        tiles = new Tile[tileGrid.width][tileGrid.height];
        this.tileGrid = tileGrid;
        this.tileSize = tileSize;
        this.source = source;
        url = source.getUrl();
        this.fifName = fifName;
        this.progressListener = progressListener;
        this.palettes = palettes;
        request = new StringBuffer(0x1000).append(fifPrefix).append(this.fifName);
        tileCount = 0;
    }

    public void requestTile(int column, int row) {
        // With grid width 8, column 3 in row 2 is tile index 19; loaded tiles are not requested
        // again.
        int rowOffset = row * tileGrid.width;
        if (tiles[column][row] == null)
            appendTileRequest(column + rowOffset);
    }

    // Requests the missing tiles of a row from column first to last, merging adjacent ones into ranges
    public void requestTileRange(int row, int first, int last) {
        int rowOffset = row * tileGrid.width;
        int rangeStart = -1;
        int column;
        // A one-column span is handled here; if that tile is already loaded the loop below adds
        // nothing.
        if (tiles[first][row] == null && first == last) {
            appendTileRequest(first + rowOffset);
            return;
        }
        // A range opens at the first missing column and closes at the next loaded column or at the
        // last one.
        for (column = first; column <= last; column++) {
            if (tiles[column][row] == null && rangeStart == -1)
                rangeStart = column + rowOffset;
            if ((tiles[column][row] != null || column == last) && rangeStart > -1) {
                // Width 8, row 1, columns 2 to 5 with column 4 loaded: columns 2-3 give the range
                // 10-11, and missing column 5, being last, gives single tile 13.
                int rangeEnd = column == last && tiles[column][row] == null ? column + rowOffset : (column + rowOffset) - 1;
                if (rangeEnd > rangeStart)
                    appendTileRangeRequest(rangeStart, rangeEnd);
                else
                    appendTileRequest(rangeEnd);
                rangeStart = -1;
            }
        }

    }

    /**
     * Returns false for a tile that has not arrived yet.
     */
    public boolean copyTilePixels(int column, int row, int[] pixels) {
        if (tiles[column][row] != null)
            return tiles[column][row].fillPixels(url, pixels);
        else
            return false;
    }

    private DataInputStream openStream() {
        DataInputStream stream = null;
        try {
            // The suffix is appended only now, so every tile part precedes it.
            request.append(objSuffix);
            stream = source.openResource(request.toString());
        } catch (Exception exception) {
            System.err.println(owner.getMessage("resource/error.iip12"));
        }
        // The base query is restored whether or not opening worked, so each batch of tile parts is
        // sent only once.
        request.setLength(0);
        request.append(fifPrefix).append(fifName);
        if (stream == null)
            System.err.println(owner.getMessage("resource/error.iip13"));
        return stream;
    }

    private void readTiles(DataInputStream stream) throws Exception {
        // The count is taken at entry; requests appended meanwhile are not read from this stream.
        int count = tileCount;
        Tile tile = null;
        try {
            // Cancellation is checked between records, so the tile being parsed is finished first.
            for (int j = 1; j <= count && !cancelled; j++) {
                tile = new Tile(owner, stream, palettes, level);
                if (tile != null) {
                    int index = tile.getTileIndex();
                    // The grid position comes from the index in the record, not from the loop
                    // order; an index past the last row or below zero aborts the read.
                    int column = index % tileGrid.width;
                    int row = index / tileGrid.width;
                    if (index < 0 || row >= tileGrid.height)
                        throw new TileFormatException(String.valueOf(index));
                    tiles[column][row] = tile;
                    // With count 8, the third tile reports 300 / 8 = 37 percent.
                    int percent = (100 * j) / count;
                    progressListener.setProgress(percent);
                }
            }
        } finally {
            // Runs after cancellation, a parse error or normal end, so the listener is always told
            // and the stream closed.
            progressListener.finished();
            try {
                stream.close();
            } catch (Exception exception) {
            }
        }
    }

    private void appendTileRequest(int i) {
        request.append(tilPrefix);
        request.append(level);
        request.append(separator);
        request.append(i);
        tileCount++;
    }

    private void appendTileRangeRequest(int i, int j) {
        request.append(tilPrefix);
        request.append(level);
        request.append(separator);
        request.append(i);
        request.append(rangeSeparator);
        request.append(j);
        // A range counts both ends: 10-13 adds 4.
        tileCount += j - i + 1;
    }

    public void resetCount() {
        tileCount = 0;
    }

    /**
     * Opens a stream only when tiles were requested; any failure prints the level and zeroes
     * tileCount, and running is cleared last so stop can return.
     */
    public void run() {
        try {
            DataInputStream stream = null;
            if (tileCount > 0)
                stream = openStream();
            if (stream != null)
                readTiles(stream);
        } catch (Exception exception) {
            System.err.println(owner.getMessage("resource/error.iip14") + level);
            tileCount = 0;
        }
        running = false;
    }

    public void start() {
        // A call while a load is running does nothing; cancelled is reset before the thread
        // starts.
        if (!running) {
            cancelled = false;
            running = true;
            (new Thread(this)).start();
        }
    }

    public void stop() {
        // Yields until run finishes and returns at once when nothing is running; calling it from
        // the loading thread itself would never return.
        for (cancelled = true; running; Thread.yield());
    }
}
