/*
 * Builds the codec for the dispatcher exchange. It turns a ConnectionRecord into UTF-8 JSON bytes
 * for sending and turns the answer bytes back into a Response.
 */
package com.zaldarel.common.util;

import com.zaldarel.core.model.ConnectionRecord;
import com.zaldarel.core.model.Response;

import java.nio.charset.StandardCharsets;

/**
 * Makes the codec of the dispatcher exchange: the request goes out as its JSON text, the answer
 * comes back as the JSON text of a Response (rc, ae, ct, r), both UTF-8.
 */
public class CodecFactory {

    public static Codec create() {
        // Each call returns a new Codec, which has no fields of its own.
        return new Codec();
    }

    public static class Codec {

        public byte[] encode(ConnectionRecord request) {
            return request.toJson().toString().getBytes(StandardCharsets.UTF_8);
        }

        /**
         * Text that is not a JSON object gives a Response with code -1, never null.
         */
        public Response decode(byte[] answer) {
            return Response.fromJsonString(new String(answer, StandardCharsets.UTF_8));
        }
    }
}
