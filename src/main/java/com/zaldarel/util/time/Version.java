/*
 * Supplies the constant version passed to every Encoding encode and decode call.
 */
package com.zaldarel.util.time;

public class Version {
    /**
     * Version passed to the encoding of binary JSON fields.
     */
    public static final int getVersion() {
        return 2;
    }
}
