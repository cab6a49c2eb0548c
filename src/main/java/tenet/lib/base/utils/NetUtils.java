/*
 * Helpers to URL-encode query values and to read a whole stream into a string.
 */
package tenet.lib.base.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class NetUtils {
    /** URL-encodes a query value as UTF-8. */
    public static String enc(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Java always supports UTF-8, so this does not happen in practice; the unchecked
            // rethrow spares callers a catch.
            throw new IllegalStateException(e);
        }
    }

    /** Reads the whole stream as UTF-8 text and closes it. */
    public static String convertStreamToString(InputStream is) throws IOException {
        // try-with-resources closes the stream even when a read throws.
        try (InputStream in = is) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // With a 4096-byte buffer, read blocks for at least one byte, so only -1 at the end
            // stops the loop.
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            // Decoding after all bytes are collected keeps multi-byte characters that straddle two
            // reads intact.
            return out.toString("UTF-8");
        }
    }
}
