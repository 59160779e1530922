/*
 * Inflates zlib data into a new byte array. Every way the input can fail, whether malformed, cut
 * short or needing a preset dictionary, becomes an IllegalArgumentException. The native Inflater
 * is released on every path.
 */
package com.zaldarel.codec;

import java.io.ByteArrayOutputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * zlib inflation. Data that is not complete zlib input throws IllegalArgumentException.
 */
public class Compressor {

    public static byte[] inflate(byte[] data) {
        return inflate(data, 0, data.length);
    }

    public static byte[] inflate(byte[] data, int offset, int length) {
        Inflater inflater = new Inflater();
        try {
            inflater.setInput(data, offset, length);
            // The starting capacity guesses twice the compressed size plus a little; the stream
            // grows beyond it as needed.
            ByteArrayOutputStream out = new ByteArrayOutputStream(length * 2 + 16);
            byte[] buf = new byte[4096];
            while (!inflater.finished()) {
                int n = inflater.inflate(buf);
                // Getting no output while the inflater wants more input or a dictionary means the
                // data stopped early. Without this check, inflate would keep returning 0 and the
                // loop would never end.
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary()))
                    throw new IllegalArgumentException("truncated zlib data");
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } catch (DataFormatException e) {
            throw new IllegalArgumentException(e);
        } finally {
            // Frees the Inflater's native resources on success and on every thrown path.
            inflater.end();
        }
    }
}
