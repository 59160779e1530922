/*
 * Jackson serializer that writes an X509Certificate as a JSON object with one field, "encoded",
 * holding its DER bytes as base64, the form CertificateDeserializer reads back.
 */
package com.zaldarel.serialization;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

public class CertificateSerializer
        extends StdSerializer<X509Certificate> {

    public CertificateSerializer() {
        this(null);
    }

    public CertificateSerializer(Class<X509Certificate> t) {
        super(t);
    }

    public void writeCertificate(X509Certificate cert, JsonGenerator jgen,
                                 SerializerProvider serializerProvider) throws IOException {
        jgen.writeStartObject();
        // If encoding fails the error is only printed and the object is still closed, so the JSON
        // stays well-formed but has no "encoded" field for the deserializer to read.
        try {
            jgen.writeBinaryField("encoded", cert.getEncoded());
        } catch (CertificateEncodingException e) {
            e.printStackTrace();
        }
        jgen.writeEndObject();
    }

    @Override
    public void serialize(X509Certificate cert, JsonGenerator jgen,
                          SerializerProvider serializerProvider) throws IOException {
        writeCertificate(cert, jgen, serializerProvider);
    }
}
