/*
 * Two-byte header whose bytes are random except for parity: an odd first byte marks encryption, an
 * odd second byte compression. The flag constructor draws random bytes and lowers each by one when
 * its parity disagrees; the array constructor adopts exactly two received bytes.
 */
package com.zaldarel.util.time.header;

import com.zaldarel.codec.HexCodec;
import com.zaldarel.util.time.Payload;

import java.nio.ByteBuffer;
import java.security.SecureRandom;

public class PacketHeader extends Payload {

    private static final SecureRandom random = new SecureRandom();

    public PacketHeader() {
        data = new byte[2];
        buffer = ByteBuffer.wrap(data);
    }

    // Each flag is carried by the parity of a random byte: odd means set.
    public PacketHeader(boolean isEncrypted, boolean isCompressed) {
        data = new byte[2];
        random.nextBytes(data);
        buffer = ByteBuffer.wrap(data);
        // Java's % keeps the sign, so an odd negative byte gives -1, still nonzero; subtracting 1
        // always flips parity, and -128 wraps to 127, which flips it too.
        if ((data[0] % 2 == 0 && isEncrypted) || (data[0] % 2 != 0 && !isEncrypted)) {
            data[0] -= 1;
        }
        if ((data[1] % 2 == 0 && isCompressed) || (data[1] % 2 != 0 && !isCompressed)) {
            data[1] -= 1;
        }
    }

    public PacketHeader(byte[] header) {
        if (header == null || header.length != 2) {
            throw new RuntimeException("header must be 2 bytes.");
        }
        data = header;
        buffer = ByteBuffer.wrap(data);
    }

    public boolean isEncrypted() {
        return data != null && data.length == 2 && data[0] % 2 != 0;
    }

    public boolean isCompressed() {
        return data != null && data.length == 2 && data[1] % 2 != 0;
    }

    @Override
    public String toString() {
        if (data == null) {
            return null;
        }
        return HexCodec.toHex(this.data) + "\tencryption=" + isEncrypted() + "\tcompression=" + isCompressed() + "\t";
    }
}
