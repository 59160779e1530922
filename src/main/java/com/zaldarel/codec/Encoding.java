/*
 * Converts binary fields to and from text. The format version chooses hex for version 1 and Base64
 * for every other number.
 */
package com.zaldarel.codec;

import android.util.Base64;

/**
 * Text form of binary fields by version: 1 is hex, 2 (and later) Base64 without line breaks.
 * Null encodes as "", which ServerConfig reads back as no key.
 */
public class Encoding {

    public static String encode(byte[] data, int version) {
        if (data == null)
            return "";
        return version == 1 ? HexCodec.toHex(data) : Base64.encodeToString(data, Base64.NO_WRAP);
    }

    public static byte[] decode(String text, int version) {
        // Any version other than 1 decodes as Base64, mirroring encode.
        return version == 1 ? HexCodec.fromHex(text) : Base64.decode(text, Base64.DEFAULT);
    }
}
