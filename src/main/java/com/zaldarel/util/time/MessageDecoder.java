/*
 * Rebuilds a response from one or two received parts. Each part may have a two-byte prefix
 * stripped, and is then decrypted and inflated as requested. When both parts exist the results are
 * joined, and the bytes are parsed as Response JSON, which gives null if parsing fails.
 */
package com.zaldarel.util.time;

import com.zaldarel.codec.Compressor;
import com.zaldarel.crypto.AesUtil;

public class MessageDecoder {

    /**
     * Decodes one or two message parts and parses the result as a Response.
     * When both parts are present they are joined, the part ending in byte 1 first.
     *
     * @param first
     * @param second
     * @param decompress
     * @param key
     * @param iv
     * @param strip drop the first two bytes of each part
     * @return the parsed response, or null
     */
    public static Response decode(byte[] first, byte[] second, boolean decompress, byte[] key, byte[] iv,
            boolean strip) {
        byte[] firstMessage = transform(first, decompress, key, iv, strip);
        byte[] secondMessage = null;

        if (second != null && second.length > 0) {
            secondMessage = transform(second, decompress, key, iv, strip);
        }

        if (secondMessage != null) {
            // A decoded first part that ends in byte 1 leads; otherwise the second part leads. The
            // first part must be non-null and non-empty at this point.
            if (firstMessage[firstMessage.length - 1] == 1) {
                firstMessage = joinTrimmed(firstMessage, secondMessage);
            } else {
                firstMessage = joinTrimmed(secondMessage, firstMessage);
            }
        }

        return Response.parse(new String(firstMessage));
    }

    private static byte[] transform(byte[] part, boolean decompress, byte[] key, byte[] iv, boolean strip) {
        if (strip) {
            // A part shorter than two bytes gives a negative array size and throws
            // NegativeArraySizeException.
            byte[] stripped = new byte[part.length - 2];
            System.arraycopy(part, 2, stripped, 0, stripped.length);
            part = stripped;
        }

        // With a key but no IV the fixed-IV decryption is used. Without a key the part passes
        // through undecrypted.
        if (key != null && iv == null) {
            part = AesUtil.decryptWithFixedIv(key, part);
        }
        else if (key != null && iv != null) {
            part = AesUtil.decryptWithKey(key, part, iv);
        }

        if (decompress) {
            part = Compressor.inflate(part);
        }

        return part;
    }

    private static byte[] joinTrimmed(byte[] firstPart, byte[] secondPart) {
        // Example: parts {a,b,1} and {c,d,2} give {a,b,c,d}, whose length is 3+3-2=4.
        byte[] result = new byte[firstPart.length + secondPart.length - 2];
        // the last byte of each part is dropped
        System.arraycopy(firstPart, 0, result, 0, firstPart.length - 1);
        System.arraycopy(secondPart, 0, result, firstPart.length - 1, secondPart.length - 1);
        return result;
    }

}
