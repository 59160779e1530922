/*
 * Jackson deserializer that rebuilds an X509Certificate from a JSON object whose "encoded" field
 * holds the certificate bytes as base64 text, the shape CertificateSerializer writes. The decoded
 * bytes go to an X.509 CertificateFactory; a parse failure is printed and yields null rather than
 * an exception, so callers must handle a null certificate.
 */
package com.zaldarel.serialization;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.fasterxml.jackson.databind.node.TextNode;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class CertificateDeserializer
        extends StdDeserializer<X509Certificate> {

    public CertificateDeserializer() {
        // Jackson creates a deserializer from its class through this no-argument constructor; the
        // handled type then stays null.
        this(null);
    }

    public CertificateDeserializer(Class<?> vc) {
        super(vc);
    }

    public X509Certificate parseCertificate(JsonParser p,
                                            DeserializationContext context) throws IOException {

        JsonNode node = p.getCodec().readTree(p);
        // A missing "encoded" field ends in a NullPointerException and a non-text value in a
        // ClassCastException, both before any certificate parsing.
        byte[] encoded =
                ((TextNode) node.get("encoded")).binaryValue();

        X509Certificate cert = null;
        InputStream is = new ByteArrayInputStream(encoded);
        try {
            cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(is);
        } catch (CertificateException e) {
            e.printStackTrace();
        }

        return cert;
    }

    @Override
    public X509Certificate deserialize(JsonParser p, DeserializationContext context)
            throws IOException {
        return parseCertificate(p, context);
    }
}
