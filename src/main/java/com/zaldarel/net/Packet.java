/*
 * Wraps a byte array as a packet with a fixed header: byte 0 holds the type in its high nibble and
 * flags in its low nibble, byte 1 the command, bytes 2–3 the length, 4–7 a timestamp, 8–11 an id,
 * and blobs from offset 16. Ids come from a process-wide atomic counter.
 */
package com.zaldarel.net;

import java.net.InetSocketAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;

public class Packet {

	/**
	 * Provides a simple monotonically-incremented counter for packet Ids.
	 */
	private static final AtomicInteger idCounter = new AtomicInteger(0);

    protected byte[] data = null;

    /**
     * Views the same array as data; every accessor sets an absolute position first, so calls share
     * and overwrite that position, and values use ByteBuffer's default big-endian order.
     */
    protected ByteBuffer buffer = null;

    private byte[] spare = null;

    private InetSocketAddress address = null;

    public Packet() {
    }

    public Packet(byte[] data) {
        setData(data);
    }

    public Packet(byte[] data, byte command) {
        initialize(data, command);
    }

    public static final int getMaxSize(int protocol, int mtu) {
        if (protocol == 1) {
            return 1436;
        } else if (protocol == 2 && mtu == 128) {
            return 1452;
        } else {
            return 1436;
        }
    }

    public static byte[] allocate(int size) {
        return new byte[size];
    }

    // Gets the next unique Id for packets.
    private static int nextId() {
        return idCounter.incrementAndGet();
    }

    protected void setData(byte[] data) {
        this.data = data;
        buffer = ByteBuffer.wrap(this.data);
    }

    protected void initialize(byte[] data, byte command) {
        this.data = data;
        this.buffer = ByteBuffer.wrap(this.data);
        setType(1);
        setCommand(command);
        setLength((short) data.length);
    }

    public void setCommand(byte command) {
        this.data[1] = command;
    }

    public byte getCommand() {
        return this.data[1];
    }

    public void setFlags(byte flags) {
        // Keeps the type nibble: data[0] of 0x1F with flags 0x3 gives 0x10 | 0x03 = 0x13.
        this.data[0] = (byte) (((byte) (flags & 0xf)) | (this.data[0] & ~0xf));
    }

    public void setType(int packetType) {
        this.data[0] = (byte) ((byte) ((packetType << 4) & 0xf0) | (data[0] & 0xf));
    }

    public void setLength(short length) {
        ((Buffer) buffer).position(2);
        buffer.putShort(length);
    }

    public void setTimestamp(int timestamp) {
        ((Buffer) buffer).position(4);
        buffer.putInt(timestamp);
    }

    public int getId() {
        ((Buffer) buffer).position(8);
        return buffer.getInt();
    }

    public byte[] getData() {
        return this.data;
    }

    public void assignId() {
        int id = nextId();
        ((Buffer) buffer).position(8);
        buffer.putInt(id);
    }

    public byte[][] readBlobs() {
        ((Buffer) buffer).position(16);
        byte version = buffer.get();
        if (version != (byte) 1) {
            return null;
        }
        byte blobCount = buffer.get();
        if (blobCount < 1 || blobCount > 5) {
            return null;
        }
        byte[][] blobs = new byte[blobCount][];
        for (int i = 0; i < blobCount; i++) {
            if (buffer.remaining() < 2) {
                return null;
            }
            short blobSize = buffer.getShort();
            // A negative size or one past the buffer's end rejects the packet; size 16 with 12
            // bytes left fails.
            if (blobSize < 0 || blobSize > buffer.remaining()) {
                return null;
            }
            byte[] blob = allocate(blobSize);
            buffer.get(blob);
            blobs[i] = blob;
        }
        return blobs;
    }

}
