/*
 * Pairs a byte array with an arbitrary payload object, both package-visible.
 */
package app.tile.loader;

class TileData {
    byte[] data;
    Object payload;

    TileData(byte[] data, Object payload) {
        this.data = data;
        this.payload = payload;
    }
}
