/*
 * Converts between text and compact storable text. zipAndBase64 encodes the text as UTF-8,
 * GZIP-compresses it and Base64-encodes the result, and unZipAndBase64 undoes those steps in
 * reverse order, so text made by the first reads back unchanged through the second.
 */
package kd.epm.eb.common.spread.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Large texts (such as rule execution logs) are kept GZIP-compressed and Base64-encoded.
 */
public class GZIPUtils {

    /** UTF-8 text, GZIP-compressed, as Base64 text; null stays null. */
    public static String zipAndBase64(String text) {
        if (text == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
            gzip.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // out is read only after the try block has closed gzip, which writes the GZIP trailer;
        // reading it inside would give incomplete data.
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    /** The reverse of zipAndBase64; null or empty stays as given. */
    public static String unZipAndBase64(String compressed) {
        if (compressed == null || compressed.isEmpty()) {
            return compressed;
        }
        // Text that is not valid Base64 throws IllegalArgumentException here, outside the
        // IOException handling below.
        byte[] bytes = Base64.getDecoder().decode(compressed);
        try (GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(bytes))) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = gzip.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // Data that is not GZIP, or is cut short, ends here as an UncheckedIOException.
            throw new UncheckedIOException(e);
        }
    }
}
