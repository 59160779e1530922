/*
 * Builds a bare 16-byte type-1 packet with the given command and timestamp, its length set to 16.
 */
package com.zaldarel.net;

public class PacketFactory {

    public static Packet create(byte command, int timestamp) {
        int minSize = 16;
        Packet pkt = new Packet(Packet.allocate(minSize), command);
        pkt.setTimestamp(timestamp);

        return pkt;
    }

}
