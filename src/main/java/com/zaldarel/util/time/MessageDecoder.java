package com.zaldarel.util.time;

import com.zaldarel.codec.Compressor;
import com.zaldarel.crypto.AesUtil;

public class MessageDecoder {

    /**
     * Decodes one or two message parts and parses the result as a Response.
     * When both parts are present they are joined, the part ending in byte 1 first.
     *
     * @param client
     * @param server
     * @param decompress
     * @param key
     * @param iv
     * @param strip drop the first two bytes of each part
     * @return the parsed response, or null
     */
    public static Response decode(byte[] client, byte[] server, boolean decompress, byte[] key, byte[] iv,
            boolean strip) {
        byte[] clientMessage = transform(client, decompress, key, iv, strip);
        byte[] serverMessage = null;

        if (server != null && server.length > 0) {
            serverMessage = transform(server, decompress, key, iv, strip);
        }

        if (serverMessage != null) {
            if (clientMessage[clientMessage.length - 1] == 1) {
                clientMessage = joinTrimmed(clientMessage, serverMessage);
            } else {
                clientMessage = joinTrimmed(serverMessage, clientMessage);
            }
        }

        Response response = Response.parse(new String(clientMessage));

        return response;
    }

    private static byte[] transform(byte[] client, boolean decompress, byte[] key, byte[] iv, boolean strip) {
        if (strip) {
            byte[] compressed = new byte[client.length - 2];
            System.arraycopy(client, 2, compressed, 0, compressed.length);
            client = compressed;
        }

        if (key != null && iv == null) {
            client = AesUtil.decryptWithFixedIv(key, client);
        }
        else if (key != null && iv != null) {
            client = AesUtil.decryptWithKey(key, client, iv);
        }

        if (decompress) {
            client = Compressor.inflate(client);
        }

        return client;
    }

    private static byte[] joinTrimmed(byte[] firstPart, byte[] secondPart) {
        byte[] result = new byte[firstPart.length + secondPart.length - 2];
        // the last byte of each part is dropped
        System.arraycopy(firstPart, 0, result, 0, firstPart.length - 1);
        System.arraycopy(secondPart, 0, result, firstPart.length - 1, secondPart.length - 1);
        return result;
    }

}
