/*
 * Checks the decoding of single tiles from an IIP-style byte stream and a loader that fetches tile
 * ranges from a live server at IIP_URL. The helpers build a stream with a text header, an 8-byte
 * head and data, then read a decoded tile's center pixel. The first test covers a full JPEG, a
 * JPEG that takes its tables from a shared table array, a single-color tile, and errors for the
 * level and the format. The second test checks that a requested range skips tiles already held,
 * and that a level the server lacks still finishes.
 */
package app.tile.loader;

import app.iip.viewer.client.messages.MessageCatalog;
import app.iip.viewer.client.progress.ProgressListener;
import org.junit.jupiter.api.Test;

import javax.imageio.ImageIO;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.Arrays;

import static app.panorama.render.PanoramaRendererTest.assertColor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The IIP tile stream: "Tile,level,index,0/length:", 4 bytes compression,
 * 4 bytes subtype (or color), data.
 */
class TileTest {

    /**
     * The method reference only compiles because MessageCatalog here is a single-method interface,
     * filled by the other package's catalog.
     */
    static final MessageCatalog messages = new app.viewer.core.panorama.text.MessageCatalog()::getMessage;
    /**
     * No JPEG tables at all, so any tile that selects one is rejected.
     */
    static final byte[][] noTables = new byte[0][];

    static DataInputStream stream(int level, byte[] head, byte[] data) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The tile index is always 5, and the length counts head plus data; for example, an 8-byte
        // head with no data gives "Tile,3,5,0/8:".
        out.write(("Tile," + level + ",5,0/" + (head.length + data.length) + ":").getBytes());
        out.write(head);
        out.write(data);
        return new DataInputStream(new ByteArrayInputStream(out.toByteArray()));
    }

    static int pixel(Tile tile) {
        // 0x1000 is 64 × 64, one int per pixel of a 64-pixel tile.
        int[] pixels = new int[0x1000];
        tile.fillPixels(null, pixels);
        // Row 32, column 32 (index 2080) is the center, away from the edges.
        return pixels[32 * 64 + 32];
    }

    static byte[] jpeg() throws Exception {
        // A solid 64×64 fill, so the center pixel should decode as blue.
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Graphics g = image.getGraphics();
        g.setColor(java.awt.Color.BLUE);
        g.fillRect(0, 0, 64, 64);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    @Test
    void tilesAreReadFromTheStream() throws Exception {
        byte[] jpeg = jpeg();
        // Compression 2 with selector 0: the JPEG carries its own tables.
        Tile tile = new Tile(messages, stream(3, new byte[] {2, 0, 0, 0, 0, 0, 0, 0}, jpeg), noTables, 3);
        assertEquals(5, tile.getTileIndex());
        assertColor(0x0000ff, pixel(tile));
        // Table selector 1: the tables between the JFIF header (20 bytes) and
        // the start of scan come from the first table
        int scan = 20;
        // Search for the start-of-scan marker 0xFF 0xDA.
        while (jpeg[scan] != (byte) 0xff || jpeg[scan + 1] != (byte) 0xda)
            scan++;
        // The data keeps the two bytes before the marker, which are also the last two bytes of the
        // table slice.
        byte[] data = Arrays.copyOfRange(jpeg, scan - 2, jpeg.length);
        // The last head byte, 1, selects a table from the array.
        byte[] head = {2, 0, 0, 0, 0, 0, 0, 1};
        byte[][] tables = {Arrays.copyOfRange(jpeg, 20, scan)};
        assertColor(0x0000ff, pixel(new Tile(messages, stream(3, head, data), tables, 3)));
        // The same stream with no tables must fail.
        assertEquals("Unknown JPEG table (0)", assertThrows(TileFormatException.class,
                () -> new Tile(messages, stream(3, head, data), noTables, 3)).getMessage());
        // A single color
        Tile color = new Tile(messages, stream(3, new byte[] {1, 0, 0, 0, 0x12, 0x34, 0x56, 0}, new byte[0]), noTables, 3);
        // The three color bytes become RGB, with full alpha added.
        assertEquals(0xff123456, pixel(color));
        // The head is all zeros, so the format is unknown, yet the level error wins: the level is
        // checked before the format.
        assertEquals("Tile of another level (3,4)", assertThrows(TileFormatException.class,
                () -> new Tile(messages, stream(3, new byte[8], jpeg), noTables, 4)).getMessage());
        assertEquals("Unknown tile format.", assertThrows(TileFormatException.class,
                () -> new Tile(messages, stream(3, new byte[] {5, 0, 0, 0, 0, 0, 0, 0}, jpeg), noTables, 3)).getMessage());
    }

    @Test
    void rangesOfMissingTilesAreMerged() throws Exception {
        ProgressListener quiet = new ProgressListener() {
            public void setProgress(int percent) {}
            public void finished() {}
        };
        TileLoader loader = new TileLoader(messages, 5, new Dimension(24, 12), new Dimension(1500, 750),
                new TileSource(System.getenv("IIP_URL")), "small.tif", quiet, noTables);
        Tile present = new Tile(messages, stream(5, new byte[] {1, 0, 0, 0, 0, 0, 0, 0}, new byte[0]), noTables, 5);
        loader.tiles[4][0] = present;
        // 2-3 and 5-7 of row 0, from the real server
        loader.requestTileRange(0, 2, 7);
        // Columns 2 to 7 are six tiles, minus the one at column 4 already present.
        assertEquals(5, loader.tileCount);
        loader.run();
        for (int column = 2; column <= 7; column++)
            assertNotNull(loader.tiles[column][0]);
        // A tile that was already held is not replaced.
        assertSame(present, loader.tiles[4][0]);
        assertNull(loader.tiles[1][0]);
        assertNull(loader.tiles[8][0]);
        // A level that the server lacks: an error text in place of the tile
        boolean[] finished = {false};
        // Level 9 with a single-tile grid; the server has no such level.
        TileLoader lacking = new TileLoader(messages, 9, new Dimension(1, 1), new Dimension(64, 64),
                new TileSource(System.getenv("IIP_URL")), "small.tif", new ProgressListener() {
            public void setProgress(int percent) {}
            public void finished() { finished[0] = true; }
        }, noTables);
        lacking.requestTile(0, 0);
        lacking.run();
        assertNull(lacking.tiles[0][0]);
        // finished is still signalled when the fetch fails.
        assertTrue(finished[0]);
    }
}
