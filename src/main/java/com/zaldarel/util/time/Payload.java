/*
 * Abstract base that holds raw payload bytes and a buffer for subclasses.
 */
package com.zaldarel.util.time;

import java.nio.ByteBuffer;

public abstract class Payload {
    protected byte[] data = null;
    protected ByteBuffer buffer = null;

    public byte[] getData() {
        return data;
    }

}
