package app.viewer.core.panorama.tile;

import app.panorama.render.PanoramaRenderer;
import app.viewer.core.panorama.text.MessageCatalog;
import org.junit.jupiter.api.Test;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.net.URL;
import java.util.concurrent.locks.LockSupport;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static app.panorama.render.PanoramaRendererTest.assertColor;
import static app.panorama.render.PanoramaRendererTest.errorsOf;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The tile manager against the IIP server that ./iipserver.sh test starts.
 */
class TileLoaderTest {

    static final String url = System.getenv("IIP_URL");

    /**
     * A manager as a renderer creates it, with the renderer as listener and owner.
     */
    static TileLoader open(String image) throws Exception {
        PanoramaRenderer view = new PanoramaRenderer(new MessageCatalog(), image);
        TileLoader loader = new TileLoader(image, url, view, view, 120);
        // getSize reports whether the server answered with the image's size.
        assertTrue(loader.getSize(new Dimension()));
        return loader;
    }

    static void awaitArrival(TileLoader loader) throws InterruptedException {
        // Polls every 20 ms for at most 10 s; the assertion after the loop turns a timeout into a
        // failure.
        for (long end = System.currentTimeMillis() + 10000;
             loader.getTileBitmap().getCount() > 0 && System.currentTimeMillis() < end; )
            Thread.sleep(20);
        assertEquals(0, loader.getTileBitmap().getCount());
    }

    @Test
    void levelSizesAreTheServers() throws Exception {
        TileLoader loader = open("small.tif");
        String info = new String(new URL(url + "?IIIF=small.tif/info.json").openStream().readAllBytes());
        // info.json lists one size per level, and the loop matches them in order against levels 0
        // to max - 1.
        Matcher size = Pattern.compile("\\{ \"width\" : (\\d+), \"height\" : (\\d+) \\}").matcher(info);
        for (int level = 0; level < loader.getMaxLevel(); level++) {
            assertTrue(size.find());
            assertEquals(new Dimension(Integer.parseInt(size.group(1)), Integer.parseInt(size.group(2))),
                    loader.getTileSize(level));
        }
        assertEquals(new Dimension(1500, 750), loader.getTileSize(loader.getMaxLevel()));
        // With 64-pixel tiles, 1500 / 64 rounds up to 24 columns and 750 / 64 to 12 rows.
        assertEquals(new Dimension(24, 12), loader.getLevelDims(loader.getMaxLevel()));
        // A URL with a trailing slash
        PanoramaRenderer view = new PanoramaRenderer(new MessageCatalog(), "small.tif");
        assertTrue(new TileLoader("small.tif", url + "/", view, view, 120).getSize(new Dimension()));
    }

    @Test
    void missingTileFallsBackToTheCoarserOneUntilItArrives() throws Exception {
        TileLoader loader = open("small.tif");
        int top = loader.getMaxLevel();
        loader.requestTiles(top - 1, new Rectangle(0, 0, 2, 2));
        awaitArrival(loader);
        // Tile coordinates are level, column, row and a fourth field that getTileRef rewrites.
        int[] tile = {top, 3, 2, 0};
        assertColor(0xff0000, loader.getTileRef(tile, true)[48 * 64 + 48]);
        // The array now names the coarser tile that stands in: the column and row are halved, so 3
        // becomes 1 and 2 becomes 1.
        assertArrayEquals(new int[] {top - 1, 1, 1, 2}, tile);
        loader.requestTiles(top, new Rectangle(3, 2, 1, 1));
        // On its way: not requested again
        tile = new int[] {top, 3, 2, 0};
        loader.getTileRef(tile, true);
        // A tile that is already on its way leaves the fourth field at 0.
        assertEquals(0, tile[3]);
        awaitArrival(loader);
        tile = new int[] {top, 3, 2, 0};
        assertColor(0xff0000, loader.getTileRef(tile, true)[32 * 64 + 32]);
        // Once the tile has arrived, the array is returned unchanged.
        assertArrayEquals(new int[] {top, 3, 2, 0}, tile);
    }

    @Test
    void loadedTilesAreNotFetchedAgain() throws Exception {
        TileLoader loader = open("small.tif");
        int top = loader.getMaxLevel();
        Rectangle row = new Rectangle(0, 0, 4, 1);
        loader.requestTiles(top, row);
        awaitArrival(loader);
        // With nothing new, the level loader must not fetch: it would take the
        // empty answer for a broken one
        assertEquals("", errorsOf(() -> {
            loader.requestTiles(top, row);
            // Gives the level loader half a second in which it could wrongly start a fetch.
            LockSupport.parkNanos(500_000_000L);
        }));
        assertEquals(0, loader.getTileBitmap().getCount());
    }

    @Test
    void cancelStopsTheRunningFetch() throws Exception {
        TileLoader loader = open("sample.tif");
        int top = loader.getMaxLevel();
        loader.requestTiles(top, new Rectangle(0, 0, 128, 64));
        loader.cancel(true);
        // cancel drops every pending tile at once.
        assertEquals(0, loader.getTileBitmap().getCount());
        // A new fetch starts at once: its tile, the last of the cancelled
        // fetch, arrives long before that fetch would have ended (the
        // server alone takes more than a second for it)
        long start = System.currentTimeMillis();
        loader.requestTiles(top, new Rectangle(127, 63, 1, 1));
        awaitArrival(loader);
        long took = System.currentTimeMillis() - start;
        assertTrue(took < 500, took + " ms");
    }
}
