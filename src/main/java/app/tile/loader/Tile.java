/*
 * Parses one tile record from a mixed text and binary response stream and later turns it into
 * 64x64 ARGB pixels. The constructor scans for a "tile" token, then reads level, index, an ignored
 * number and a length as ASCII digits, followed by a compression byte. Type 2 keeps JPEG bytes
 * behind a fixed header and an optional shared palette picked by a one-based byte. Type 1 keeps
 * only one packed colour. fillPixels later decodes the kept bytes through the AWT toolkit, or
 * floods the array with that colour when no bytes were kept.
 */
package app.tile.loader;

import app.iip.viewer.client.messages.MessageCatalog;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.PixelGrabber;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.URL;

final class Tile {

    // JPEG/JFIF header prepended to the tile data
    public static final byte[] jpegHeader = {
        (byte) 255, (byte) 216, (byte) 255, (byte) 224, 0, 16, 74, 70, 73, 70,
        0, 1, 2, 0, 0, 1, 0, 1, 0, 0
    };

    /**
     * Set in the static block; it is the offset in imageData where palette and tile bytes start.
     */
    public static final int jpegHeaderLength;

    /**
     * Byte values that end a token in readToken; filled in by the static block.
     */
    private static final byte[] separators;
    private static final String tileKeyword = "tile";
    private static final String tagPrefix = "t";
    private static final String comma = ",";
    private static final String closeParen = ")";
    /**
     * ASCII codes of '0' and '9', bounding the digit runs readNumber accepts.
     */
    private static final byte digitMin = 48;
    private static final byte digitMax = 57;
    private static final int bufferSize = 4096;
    private static final int byteMask = 255;
    /**
     * ORed into averageColor so the single-colour fill is fully opaque.
     */
    private static final int alphaMask = 0xff000000;

    private MessageCatalog owner;
    private byte[] imageData;
    public boolean loaded;
    /**
     * Only set for compression type 1; fillPixels reads it only when imageData is null.
     */
    private int averageColor;
    private int tileIndex;

    /**
     * Consumes exactly one tile record, starting anywhere before its "tile" token; level must
     * equal the level written in the record or a TileFormatException is thrown.
     */
    public Tile(MessageCatalog owner, DataInputStream stream, byte palettes[][], int level) throws Exception {
        imageData = null;
        this.owner = owner;
        loaded = false;
        try {
            // The loop body runs once: each accepted compression type breaks out and any other
            // value throws.
            do {
                // readToken returns just "t" for a non-token byte, so unmatched lines are skipped
                // with readLine until a "tile" token appears; end of stream surfaces as
                // EOFException.
                while (!readToken(stream).equals(tileKeyword)) {
                    stream.readLine();
                }

                int tileLevel = readNumber(stream);
                if (tileLevel != level)
                    throw new TileFormatException(this.owner.getMessage("resource/error.iip15") + tileLevel + comma + level + closeParen);
                tileIndex = readNumber(stream);
                // Third number of the record, read only to move past it.
                readNumber(stream);
                // The declared length includes the 10 bytes read below (compression byte, 6
                // skipped, palette byte, 2 skipped), so a length of 1034 leaves 1024 bytes of
                // image data.
                int dataLength = readNumber(stream) - 10;
                byte compression = stream.readByte();
                if (compression == 2) {
                    if (dataLength < 0)
                        throw new TileFormatException(this.owner.getMessage("resource/error.iip17"));
                    int paletteLength = 0;
                    byte palette[] = null;
                    skipBytes(stream, 6);
                    // The palette byte is one-based: 0 gives -1, meaning no palette; 1 to 255 pick
                    // entries 0 to 254, which must exist and be non-null.
                    int paletteIndex = (stream.readByte() & byteMask) - 1;
                    skipBytes(stream, 2);
                    if (paletteIndex != -1)
                        if (paletteIndex >= 0 && paletteIndex <= 254 && paletteIndex < palettes.length && palettes[paletteIndex] != null) {
                            palette = palettes[paletteIndex];
                            paletteLength = palette.length;
                        } else {
                            throw new TileFormatException(this.owner.getMessage("resource/error.iip16") + paletteIndex + closeParen);
                        }
                    byte data[] = readBytes(stream, dataLength);
                    // Layout is header, then palette, then data: a 20-byte header, 300-byte
                    // palette and 1024 data bytes make 1344 bytes.
                    imageData = new byte[data.length + paletteLength + Tile.jpegHeaderLength];
                    if (palette != null)
                        System.arraycopy(palette, 0, imageData, Tile.jpegHeaderLength, paletteLength);
                    System.arraycopy(data, 0, imageData, paletteLength + Tile.jpegHeaderLength, data.length);
                    // The header goes in last but at offset 0; the three copies never overlap, so
                    // their order does not matter.
                    System.arraycopy(Tile.jpegHeader, 0, imageData, 0, Tile.jpegHeaderLength);
                    break;
                }
                if (compression == 1) {
                    skipBytes(stream, 3);
                    // The top three bytes of the int are kept as RGB: 0x11223344 becomes
                    // 0x00112233, then 0xFF112233 with the alpha mask.
                    averageColor = stream.readInt();
                    averageColor >>>= 8;
                    averageColor |= alphaMask;
                    break;
                }
                throw new TileFormatException(this.owner.getMessage("resource/error.iip17"));
            } while (true);
        }
        catch (Exception exception) {
            // A failed parse leaves no image bytes and loaded stays false; the exception still
            // reaches the caller.
            imageData = null;
            throw exception;
        }
        loaded = true;
    }

    /**
     * pixels must hold at least 64*64 = 4096 entries; rows are written 64 apart starting at index
     * 0.
     */
    private void decodePixels(int[] pixels) throws Exception {
        Image image = Toolkit.getDefaultToolkit().createImage(imageData);
        if (!grabImagePixels(image, 0, 0, 64, 64, pixels, 0, 64))
            throw new TileFormatException(owner.getMessage("resource/error.iip18"));
    }

    /**
     * Skips space, newline, carriage return and tab, and only a leading 'T' or 't' starts a token.
     * The following bytes are collected up to a separator, so "Tile" and "tile" both come back as
     * "tile"; any other first byte is consumed and plain "t" is returned.
     */
    private String readToken(DataInputStream stream) throws IOException, EOFException {
        StringBuffer buffer = new StringBuffer(tagPrefix);
        do {
            byte c;
            do
                c = stream.readByte();
            while (c == 32 || c == 10 || c == 13 || c == 9);
            if (c == 84 || c == 116) {
                do {
                    byte c1 = stream.readByte();
                    for (int i = 0; i < separators.length; i++)
                        if (c1 == separators[i])
                            return buffer.toString();

                    buffer.append((char) c1);
                } while (true);
            }
            break;
        } while (true);
        return buffer.toString();
    }

    /**
     * Skips non-digit bytes, then builds the decimal value, also consuming the first non-digit
     * after it; "x42," yields 42 with the comma gone. There is no overflow check.
     */
    private int readNumber(DataInputStream stream) throws IOException, EOFException {
        byte digit;
        int i;
        do
            digit = stream.readByte();
        while (digit < digitMin || digit > digitMax);
        for (i = digit - digitMin; (digit = stream.readByte()) >= digitMin && digit <= digitMax; i = (i * 10 + digit) - digitMin);
        return i;
    }

    public int getTileIndex() {
        return tileIndex;
    }

    /**
     * Returns true after a solid fill or a successful decode; a decode failure prints a message
     * and returns false, possibly leaving pixels partly written.
     */
    public boolean fillPixels(URL url, int[] pixels) {
        boolean ok = true;
        if (imageData == null) {
            for (int i = 0; i < pixels.length; i++)
                pixels[i] = averageColor;

            return ok;
        }
        try {
            decodePixels(pixels);
        }
        catch (Exception exception) {
            ok = false;
            System.out.println(owner.getMessage("resource/error.iip18"));
        }
        return ok;
    }

    public static boolean grabImagePixels(Image image, int x, int y, int width, int height, int[] pixels, int offset, int scansize) throws InterruptedException {
        PixelGrabber pixelgrabber = new PixelGrabber(image, x, y, width, height, pixels, offset, scansize);
        // Blocks until the image is loaded and returns false if grabbing was aborted or hit an
        // error.
        return pixelgrabber.grabPixels();
    }

    private void skipBytes(DataInputStream stream, int count) throws IOException {
        // Reads byte by byte so a short stream raises EOFException instead of skipping fewer
        // bytes.
        for (int j = 0; j < count; j++)
            stream.readByte();

    }

    private byte[] readBytes(DataInputStream stream, int length) throws IOException {
        // Initial capacity is capped at the chunk size; a length of 0 or less gives an empty
        // array.
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, bufferSize));
        byte[] buffer = new byte[bufferSize];
        int remaining = length;
        while (remaining > 0) {
            int n = Math.min(remaining, buffer.length);
            // readFully throws EOFException if the stream ends before n bytes arrive.
            stream.readFully(buffer, 0, n);
            out.write(buffer, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

    static {
        jpegHeaderLength = jpegHeader.length;
        separators = (new byte[] {
            58, 44
        });
    }
}
