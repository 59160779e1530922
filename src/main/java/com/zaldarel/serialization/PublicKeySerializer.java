/*
 * Jackson serializer writing a PublicKey as a JSON object with its encoded bytes as base64 under
 * "encoded" and its algorithm name, such as RSA, under "algorithm".
 */
package com.zaldarel.serialization;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;
import java.security.PublicKey;

public class PublicKeySerializer
        extends StdSerializer<PublicKey> {

    public PublicKeySerializer() {
        this(null);
    }

    public PublicKeySerializer(Class<PublicKey> t) {
        super(t);
    }

    public void writePublicKey(PublicKey publicKey, JsonGenerator jgen,
                               SerializerProvider serializerProvider) throws IOException {
        jgen.writeStartObject();
        // For X.509-format keys these bytes are the SubjectPublicKeyInfo structure, which together
        // with the algorithm name lets a KeyFactory rebuild the key.
        jgen.writeBinaryField("encoded", publicKey.getEncoded());
        jgen.writeStringField("algorithm", publicKey.getAlgorithm());
        jgen.writeEndObject();
    }

    @Override
    public void serialize(PublicKey publicKey, JsonGenerator jgen,
                          SerializerProvider serializerProvider) throws IOException {
        writePublicKey(publicKey, jgen, serializerProvider);
    }
}
