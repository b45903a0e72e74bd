/*
 * Holds a 4096-entry int pixel buffer with a slot index and last-use time, all starting at zero.
 */
package app.tile.loader;

public class CacheSlot {

	public int[] pixels;
	public int slotIndex;
	public long lastUsed;

	public CacheSlot() {
		pixels = new int[0x1000];
		slotIndex = 0;
		lastUsed = 0L;
	}
}
