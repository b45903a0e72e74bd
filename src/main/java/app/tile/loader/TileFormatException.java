/*
 * Checked exception carrying a message that describes malformed or unexpected tile data.
 */
package app.tile.loader;

public final class TileFormatException extends Exception {

    public TileFormatException(String s) {
        super(s);
    }
}
