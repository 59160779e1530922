/*
 * Holds the six session secrets that KeyDerivation produces: the MAC keys, write keys and IVs for
 * client and server. Setters and getters store and return the arrays by reference, and toString
 * prints them as hex.
 */
package com.zaldarel.util.time;

import com.zaldarel.codec.HexCodec;

public class KeyBlock {
    private byte[] clientMacKey = null;
    private byte[] serverMacKey = null;
    private byte[] clientWriteKey = null;
    private byte[] serverWriteKey = null;
    private byte[] clientIv = null;
    private byte[] serverIv = null;

    public KeyBlock() {
    }

    public void setClientMacKey(byte[] clientMacKey) {
        this.clientMacKey = clientMacKey;
    }

    public byte[] getClientWriteKey() {
        return clientWriteKey;
    }

    public void setServerMacKey(byte[] serverMacKey) {
        this.serverMacKey = serverMacKey;
    }

    public byte[] getServerWriteKey() {
        return serverWriteKey;
    }

    public void setClientWriteKey(byte[] clientWriteKey) {
        this.clientWriteKey = clientWriteKey;
    }

    public byte[] getClientIv() {
        return clientIv;
    }

    public void setServerWriteKey(byte[] serverWriteKey) {
        this.serverWriteKey = serverWriteKey;
    }

    public byte[] getServerIv() {
        return serverIv;
    }

    public void setClientIv(byte[] clientIv) {
        this.clientIv = clientIv;
    }

    public void setServerIv(byte[] serverIv) {
        this.serverIv = serverIv;
    }

    @Override
    public String toString() {
        // Entries are labelled 0 to 5 in derivation order: client MAC, server MAC, client write,
        // server write, client IV, server IV. Every entry ends with a space, so the text has a
        // trailing space. 408 is only the starting capacity; the builder grows if it needs more
        // room.
        StringBuilder sb = new StringBuilder(408);
        sb.append("0" + " " + HexCodec.toHex(clientMacKey)).append(" ");
        sb.append("1" + " " + HexCodec.toHex(serverMacKey)).append(" ");
        sb.append("2" + " " + HexCodec.toHex(clientWriteKey)).append(" ");
        sb.append("3" + " " + HexCodec.toHex(serverWriteKey)).append(" ");
        sb.append("4" + " " + HexCodec.toHex(clientIv)).append(" ");
        sb.append("5" + " " + HexCodec.toHex(serverIv)).append(" ");

        return sb.toString();
    }

}
