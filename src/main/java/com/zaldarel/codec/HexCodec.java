/*
 * Converts bytes to upper-case hex text and back, two characters per byte. A null array encodes as
 * an empty string.
 */
package com.zaldarel.codec;

/**
 * Upper-case hex, two digits a byte. fromHex accepts either case.
 */
public class HexCodec {

    private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

    public static String toHex(byte[] data) {
        if (data == null)
            return "";
        char[] out = new char[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            // The mask drops the sign bits that the shift copies from a negative byte. For (byte)
            // 0xA5, >> 4 gives -6, and & 0x0f turns that into 10, the digit A.
            out[2 * i] = DIGITS[(data[i] >> 4) & 0x0f];
            out[2 * i + 1] = DIGITS[data[i] & 0x0f];
        }
        return new String(out);
    }

    /**
     * Throws IllegalArgumentException for an odd length or a non-hex digit.
     */
    public static byte[] fromHex(String hex) {
        if (hex.length() % 2 != 0)
            throw new IllegalArgumentException("odd hex length");
        byte[] out = new byte[hex.length() / 2];
        for (int i = 0; i < out.length; i++) {
            // Character.digit returns -1 for any character that is not a base-16 digit, and the
            // check below rejects it.
            int hi = Character.digit(hex.charAt(2 * i), 16);
            int lo = Character.digit(hex.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0)
                throw new IllegalArgumentException("bad hex digit");
            // The cast keeps the low eight bits, so "FF" gives 255, which is stored as the byte
            // -1.
            out[i] = (byte) ((hi << 4) | lo);
        }
        return out;
    }
}
