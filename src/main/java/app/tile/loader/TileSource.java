/*
 * Wraps a base URL, optionally built from two joined strings, and opens query streams relative to
 * it.
 */
package app.tile.loader;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

public final class TileSource {
    private URL url;
    private String suffix;

    public TileSource(String s) throws MalformedURLException {
        url = new URL(s);
    }

    public TileSource(String s, String s1) throws MalformedURLException {
        suffix = s1;
        // The URL is the two strings joined; the second is also kept as suffix.
        url = new URL(s + s1);
    }

    private DataInputStream openPath(String s) throws IOException {
        StringBuffer buffer = new StringBuffer();
        buffer.append(getUrl());
        // A query not starting with "/" is joined by "?" after a trailing slash, otherwise by
        // "/?", so a base ending "/x" with "fif=a" gives "/x/?fif=a".
        if (!s.startsWith("/"))
            buffer.append(buffer.toString().endsWith("/") ? "?" : "/?");
        buffer.append(s);
        URL requestUrl = new URL(buffer.toString());
        try {
            return new DataInputStream(new BufferedInputStream(requestUrl.openStream(), 4096));
        } catch (IOException ioexception) {
            // Rethrown as a new IOException carrying only the original message.
            throw new IOException(ioexception.getMessage());
        }
    }

    public URL getUrl() {
        return url;
    }

    public DataInputStream openResource(String s) throws Exception {
        try {
            return openPath(s);
        } catch (Exception ex) {
            throw ex;
        }
    }
}
