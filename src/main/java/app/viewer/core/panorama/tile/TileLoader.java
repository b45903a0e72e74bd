package app.viewer.core.panorama.tile;

import app.iip.viewer.client.messages.MessageCatalog;
import app.tile.loader.CacheSlot;
import app.tile.loader.TileSource;
import app.viewer.core.panorama.event.ProgressListener;
import app.viewer.image.filter.TileBitmap;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.io.DataInputStream;
import java.net.MalformedURLException;

/**
 * Manages the tiles of a panorama for its renderer: asks the IIP server for
 * the levels of the image, fetches their tiles through one level loader
 * each and keeps the decoded tiles in a cache.
 */
public class TileLoader implements app.iip.viewer.client.progress.ProgressListener {

    /**
     * Appended to fif=name, this asks for the IIP version and the Max-size and Resolution-number
     * objects. loadLevels() parses the answer lines.
     */
    private static final String infoRequest = "&obj=iip,1.0&obj=max-size&obj=resolution-number";
    private static final String maxSize = "Max-size:";
    private static final String resolutionNumber = "Resolution-number:";

    /**
     * The image's name on the server
     */
    private final String name;
    private final TileSource source;
    private final ProgressListener listener;
    private final MessageCatalog owner;
    /**
     * The decoded tiles; slotIndex is the key of the tile a slot holds
     */
    private final CacheSlot[] cache;
    /**
     * 64 x 64 pixels, all 0. Returned when no level holds a tile or a decode fails.
     */
    private final int[] blankTile = new int[0x1000];
    /**
     * The tiles requested and not yet arrived, by key
     */
    private final TileBitmap bitmap = new TileBitmap();
    /**
     * The loader, pixel size and size in tiles of each level; set by getSize()
     */
    private app.tile.loader.TileLoader[] levels;
    private Dimension[] sizes, dims;
    /**
     * The key of each level's first tile; keys number the tiles of all levels
     */
    private int[] firstKey;
    /**
     * Set for a level whose loader has tiles queued and not started
     */
    private boolean[] queued;
    private int priority = Thread.NORM_PRIORITY;
    /**
     * Stamps the slots' lastUsed, and the slot with the smallest stamp is evicted first.
     */
    private long useCount;

    /**
     * @param name     The image's name on the server
     * @param url      The URL of the IIP server
     * @param listener Told of the progress
     * @param owner    Supplies the messages
     * @param slots    The number of decoded tiles to keep
     * @throws MalformedURLException for a malformed URL
     */
    public TileLoader(String name, String url, ProgressListener listener,
                      MessageCatalog owner, int slots) throws MalformedURLException {
        this.name = name;
        source = new TileSource(url);
        this.listener = listener;
        this.owner = owner;
        cache = new CacheSlot[slots];
        for (int i = 0; i < slots; i++) {
            cache[i] = new CacheSlot();
            // -1 marks an empty slot and never matches, as keys start at 0. At least one slot is
            // needed, because decode() starts from cache[0].
            cache[i].slotIndex = -1;
        }
    }

    /**
     * Asks the server for the size and the levels of the image on first use.
     *
     * @param size Receives the size at the highest level
     * @return false when the server gave no size
     */
    public synchronized boolean getSize(Dimension size) {
        // The levels are read once. After a failure, levels stays null and the next call asks the
        // server again.
        if (levels == null && !loadLevels())
            return false;
        // The last level is the largest.
        size.setSize(sizes[levels.length - 1]);
        return true;
    }

    private boolean loadLevels() {
        int width = 0, height = 0, count = 0;
        try (DataInputStream stream = source.openResource("fif=" + name + infoRequest)) {
            for (String line; (line = stream.readLine()) != null; ) {
                if (line.startsWith(maxSize)) {
                    // A line such as "Max-size:8192 4096" gives the width, then the height.
                    String[] values = line.substring(maxSize.length()).trim().split(" ");
                    width = Integer.parseInt(values[0]);
                    height = Integer.parseInt(values[1]);
                } else if (line.startsWith(resolutionNumber)) {
                    count = Integer.parseInt(line.substring(resolutionNumber.length()).trim());
                }
            }
        } catch (Exception exception) {
            // A failed read or parse keeps whatever was read before it, and the check below
            // decides.
            System.err.println(owner.getMessage("resource/error.iip12"));
        }
        if (width <= 0 || count <= 0) {
            System.err.println(owner.getMessage("resource/error.iip13"));
            return false;
        }
        sizes = new Dimension[count];
        dims = new Dimension[count];
        // Each level is half the one above, rounded down, as vips makes them
        for (int i = count - 1; i >= 0; i--) {
            // Level count - 1 has the full size. With 3 levels, 8192 x 4096 gives 4096 x 2048,
            // then 2048 x 1024.
            sizes[i] = new Dimension(width, height);
            // Tiles are 64 px, rounded up, so 1500 px make 24 columns.
            dims[i] = new Dimension((width + 63) / 64, (height + 63) / 64);
            width /= 2;
            height /= 2;
        }
        // firstKey[count] is the total number of tiles, which bounds the level search in
        // removeArrived().
        firstKey = new int[count + 1];
        queued = new boolean[count];
        app.tile.loader.TileLoader[] loaders = new app.tile.loader.TileLoader[count];
        for (int i = 0; i < count; i++) {
            // If level 0 has 32 x 16 tiles, the keys of level 1 start at 512.
            firstKey[i + 1] = firstKey[i] + dims[i].width * dims[i].height;
            // iipsrv puts the JPEG tables in each tile
            loaders[i] = new app.tile.loader.TileLoader(owner, i, dims[i], sizes[i],
                    source, name, this, new byte[0][]);
        }
        // levels is set last, so a non-null levels means all the arrays above are complete.
        levels = loaders;
        return true;
    }

    public int getMaxLevel() {
        // Valid only after getSize() has returned true.
        return levels.length - 1;
    }

    /**
     * @param level The level
     * @return Its size in pixels
     */
    public Dimension getTileSize(int level) {
        return sizes[level];
    }

    /**
     * @param level The level
     * @return Its size in 64-px tiles
     */
    public Dimension getLevelDims(int level) {
        return dims[level];
    }

    /**
     * Requests the tiles of a region that the level lacks, together with
     * those queued by markDirty(), and fetches them.
     *
     * @param level The level
     * @param reg   Columns x.. and rows y.. of the level
     */
    public void requestTiles(int level, Rectangle reg) {
        markDirty(level, reg);
        start();
    }

    /**
     * Queues the tiles of a region that the level lacks; they go out with
     * the next requestTiles().
     *
     * @param level The level
     * @param reg   Columns x.. and rows y.. of the level
     */
    public synchronized void markDirty(int level, Rectangle reg) {
        app.tile.loader.TileLoader loader = levels[level];
        // The count of the last fetch stays in the loader: without a reset,
        // it would fetch again and take the empty answer for a broken one
        if (!queued[level])
            loader.resetCount();
        // The region is clipped to the level. A region wholly outside it leaves the loop without a
        // row.
        int firstColumn = Math.max(reg.x, 0), firstRow = Math.max(reg.y, 0);
        int lastColumn = Math.min(reg.x + reg.width, dims[level].width) - 1;
        int lastRow = Math.min(reg.y + reg.height, dims[level].height) - 1;
        for (int row = firstRow; row <= lastRow && firstColumn <= lastColumn; row++) {
            // The loader gets the whole row range, but only the tiles it lacks are marked as on
            // their way.
            loader.requestTileRange(row, firstColumn, lastColumn);
            for (int column = firstColumn; column <= lastColumn; column++)
                if (loader.tiles[column][row] == null)
                    bitmap.bits.set(key(level, column, row));
        }
        // A level is queued only when its loader has tiles to fetch.
        queued[level] = loader.tileCount > 0;
    }

    /**
     * Stops the running fetches.
     *
     * @param forget Set to forget the queued tiles too
     */
    public void cancel(boolean forget) {
        // A local copy, as this runs without the lock.
        app.tile.loader.TileLoader[] loaders = levels;
        if (loaders == null)
            return;
        // Not synchronized: a loader stopping calls finished()
        for (app.tile.loader.TileLoader loader : loaders)
            loader.stop();
        if (forget) {
            synchronized (this) {
                for (int i = 0; i < loaders.length; i++) {
                    loaders[i].resetCount();
                    queued[i] = false;
                }
                bitmap.bits.clear();
            }
        }
    }

    /**
     * @param priority The priority of the fetches
     */
    public void setPriority(int priority) {
        this.priority = priority;
    }

    /**
     * Starts the fetches of the queued tiles; harmless while they run. A
     * level loader's thread takes the priority of the launcher that starts it.
     */
    public void start() {
        if (!hasQueued())
            return;
        // Inside the lambda, this is the TileLoader, so the launcher takes the same lock as
        // markDirty(). start() must therefore not be called with that lock held, or join() would
        // wait for ever.
        Thread launcher = new Thread(() -> {
            synchronized (this) {
                for (int i = 0; i < levels.length; i++) {
                    if (queued[i])
                        levels[i].start();
                    // Cleared for every level, whether started or not.
                    queued[i] = false;
                }
            }
        });
        launcher.setPriority(priority);
        launcher.start();
        try {
            // Waits until the level loaders have been started, so they are running when start()
            // returns.
            launcher.join();
        } catch (InterruptedException e) {
            // Keeps the interrupt for the caller.
            Thread.currentThread().interrupt();
        }
    }

    private synchronized boolean hasQueued() {
        // Nothing is queued before getSize() has succeeded.
        if (levels != null)
            for (boolean level : queued)
                if (level)
                    return true;
        return false;
    }

    /**
     * Returns the pixels of a tile, decoded once into the least recently
     * used cache slot. When the level lacks the tile, it returns the nearest
     * coarser tile that covers it, or a blank tile.
     *
     * @param tile    {level, column, row, state}; level, column and row are
     *                set to the tile returned, state to 2 when the level
     *                lacks the tile, request is set and the tile is not on
     *                its way (the renderer then requests it), else to 0
     * @param request Set when a missing tile is to be requested
     * @return 64x64 pixels
     */
    public synchronized int[] getTileRef(int[] tile, boolean request) {
        int level = tile[0];
        // A tile on its way is not requested again: that would cancel its fetch
        tile[3] = request && !bitmap.bits.get(key(level, tile[1], tile[2])) ? 2 : 0;
        for (int i = level; i >= 0; i--) {
            // Each coarser level halves column and row: column 13, row 6 at level 5 becomes column
            // 3, row 1 at level 3.
            int column = tile[1] >> (level - i), row = tile[2] >> (level - i);
            if (column < dims[i].width && row < dims[i].height
                    && levels[i].tiles[column][row] != null) {
                // The level's own tile was found, so nothing is to be requested.
                if (i == level)
                    tile[3] = 0;
                tile[0] = i;
                tile[1] = column;
                tile[2] = row;
                return decode(i, column, row);
            }
        }
        // tile keeps the level, column and row that were asked for.
        return blankTile;
    }

    /**
     * @return The number of a tile among the tiles of all levels
     */
    private int key(int level, int column, int row) {
        // Tiles are numbered row by row within a level.
        return firstKey[level] + column + row * dims[level].width;
    }

    private int[] decode(int level, int column, int row) {
        int key = key(level, column, row);
        CacheSlot oldest = cache[0];
        for (CacheSlot slot : cache) {
            if (slot.slotIndex == key) {
                // A hit only renews the stamp.
                slot.lastUsed = ++useCount;
                return slot.pixels;
            }
            if (slot.lastUsed < oldest.lastUsed)
                oldest = slot;
        }
        // A tile that fails to decode leaves the slot empty
        boolean decoded = levels[level].copyTilePixels(column, row, oldest.pixels);
        oldest.slotIndex = decoded ? key : -1;
        oldest.lastUsed = ++useCount;
        return decoded ? oldest.pixels : blankTile;
    }

    /**
     * @return The tiles requested and not yet arrived
     */
    public TileBitmap getTileBitmap() {
        return bitmap;
    }

    @Override
    public void setProgress(int percent) {
        listener.requestRepaint(percent);
    }

    @Override
    public void finished() {
        // The bits are cleared before refresh(), so the listener sees only the tiles still on
        // their way. onIdle() follows only when none is left.
        int left = removeArrived();
        listener.refresh();
        if (left == 0)
            listener.onIdle();
    }

    /**
     * Clears the bits of the tiles that have arrived.
     *
     * @return The number of tiles still on their way
     */
    private synchronized int removeArrived() {
        for (int key = bitmap.bits.nextSetBit(0); key >= 0; key = bitmap.bits.nextSetBit(key + 1)) {
            int level = 0;
            // Finds the level whose key range holds the key; firstKey[count] stops the search.
            while (key >= firstKey[level + 1])
                level++;
            int index = key - firstKey[level];
            // The inverse of key(): the column is index % width and the row is index / width.
            if (levels[level].tiles[index % dims[level].width][index / dims[level].width] != null)
                bitmap.bits.clear(key);
        }
        return bitmap.getCount();
    }
}
