/*
 * Models the server's JSON response. parse reads the required integer fields and the optional
 * encoded ones (ephemeral key, random, signature, public key, certificate and exit relays), and
 * toString writes the same short keys back. verifySignature checks the signature against the bytes
 * built by encodeForSigning, which are the version, the public key and the random. It uses a key
 * the caller supplies rather than the publicKey field, so the response must be parsed before it is
 * verified.
 */
package com.zaldarel.util.time;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.X509EncodedKeySpec;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import com.zaldarel.codec.Encoding;
import com.zaldarel.config.ServerLocation;

/**
 * Response message, read from and written to JSON.
 */
public class Response {

    protected int version = 1;

    private int resultCode = 0;

    protected int delay = 0;
    protected byte[] random = null;
    protected PublicKey publicKey = null;
    protected byte[] signature = null;
    protected X509Certificate certificate = null;
    protected byte[] ephemeralKey = null;

    private int totalCount = 0;

    private int cipherId = 0;

    /**
     * Starts as an empty list, and parse leaves it that way when er is absent.
     */
    private List<ServerLocation> exitRelays = new LinkedList<>();
    /**
     * Raw encoded bytes kept alongside the decoded key and certificate; each is set only when its
     * decoding succeeded.
     */
    private byte[] publicKeyBytes = null;
    private byte[] certificateBytes = null;

    /**
     * Constructor.
     */
    public Response() {
    }

    /**
     * Parse
     *
     * @param json response JSON
     * @return new Response, or null if the required fields are missing
     */
    public static Response parse(String json) {

        Response response = null;
        JSONObject all;

        try {
            all = new JSONObject(json);
            // v, ci, d, tc and rc are required. If the text is not JSON, or any of them is missing
            // or cannot be read as an integer, the stack trace is printed and parse returns null.
            response = new Response();
            response.version = all.getInt("v");
            response.cipherId = all.getInt("ci");
            response.delay = all.getInt("d");
            response.totalCount = all.getInt("tc");
            response.resultCode = all.getInt("rc");

        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        // Each optional field sits in its own try block, so a missing key leaves only that field
        // null and does not affect the others.
        try {
            response.ephemeralKey = Encoding.decode(all.getString("e"), Version.getVersion());
        } catch (JSONException e) {
        }

        try {
            response.random = Encoding.decode(all.getString("r"), Version.getVersion());
        } catch (JSONException e) {
        }

        try {
            response.signature = Encoding.decode(all.getString("s"), Version.getVersion());
        } catch (JSONException e) {
        }

        try {
            String algorithm = all.getString("pa");
            String keyText = all.getString("p");
            if ((keyText != null) && (algorithm != null)) {
                try {
                    byte[] encoded = Encoding.decode(keyText, Version.getVersion());
                    // A bad algorithm name or key encoding is printed and leaves both publicKey
                    // and publicKeyBytes null; the rest of the response is still returned.
                    KeyFactory kf = KeyFactory.getInstance(algorithm);
                    response.publicKey = kf.generatePublic(new X509EncodedKeySpec(encoded));
                    response.publicKeyBytes = encoded;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        } catch (JSONException e) {
        }

        try {
            String cert = all.getString("c");
            byte[] encoded;
            if (cert != null) {
                encoded = Encoding.decode(cert, Version.getVersion());
                try (InputStream is = new ByteArrayInputStream(encoded)) {
                    CertificateFactory cf;
                    cf = CertificateFactory.getInstance("X.509");
                    // A certificate that fails to parse is printed and leaves both certificate and
                    // certificateBytes null.
                    response.certificate = (X509Certificate) cf.generateCertificate(is);
                    response.certificateBytes = encoded;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (JSONException e) {
        }

        try {
            response.setExitRelays(parseExitRelays(all.getString("er")));
        } catch (JSONException e) {
        }

        return response;
    }

    private static String serializeExitRelays(List<ServerLocation> exitRelays) {
        StringBuilder sb = new StringBuilder();
        for(ServerLocation location: exitRelays) {
            sb.append(location.getCountryCode());
            // Writes each country code followed by its region code, the layout that
            // parseExitRelays reads back.
            sb.append(location.getRegionCode());
        }
        return sb.toString();
    }

    // entries of three characters: a two letter code followed by one digit
    private static List<ServerLocation> parseExitRelays(String text) {
        List<ServerLocation> results = new LinkedList<>();

        // Text that is empty, or whose length is not a multiple of three characters, yields an
        // empty list. Example: "US1DE2" gives (US, 1) followed by (DE, 2).
        if (text.length() > 0 && text.length()%3 == 0) {
            int start = 0;
            while (start < text.length()) {
                ServerLocation loc = new ServerLocation();
                int offset = start + 2;
                loc.setCountryCode(text.substring(start, offset));
                start = start + 3;
                loc.setRegionCode(Integer.parseInt(text.substring(offset, start)));
                results.add(loc);
            }
        }
        return results;
    }

    public void setExitRelays(List<ServerLocation> exitRelays) {
        this.exitRelays = exitRelays;
    }

    /**
     * Verify signature over main part of message
     *
     * @param publicKey public key
     * @return true if verified
     * @throws InvalidKeyException invalid key
     * @throws NoSuchAlgorithmException invalid algorithm
     * @throws SignatureException signature could not be processed
     */
    public boolean verifySignature(PublicKey publicKey) throws InvalidKeyException, NoSuchAlgorithmException, SignatureException {

        // The algorithm name comes from AlgorithmNames.SIGNATURE_ALGORITHM, fixed at class load,
        // and it must match the algorithm the signer used.
        Signature verifier = Signature.getInstance(AlgorithmNames.SIGNATURE_ALGORITHM);
        verifier.initVerify(publicKey);
        verifier.update(encodeForSigning());

        return verifier.verify(signature);
    }

    public byte[] getRandom() {
        return random;
    }

    public PublicKey getPublicKey() {
        return publicKey;
    }

    public X509Certificate getCertificate() {
        return certificate;
    }

    public int getResultCode() {
        return resultCode;
    }

    public byte[] encodeForSigning() {
        // Four bytes hold the big-endian version int, plus the encoded key and the random when
        // present. Example: version 1, a 91-byte key and a 32-byte random give 127 bytes.
        int len = 4;
        if (publicKey != null) {
            len += publicKey.getEncoded().length;
        }
        if (random != null) {
            len += random.length;
        }
        ByteBuffer bb;
        bb = ByteBuffer.allocate(len);

        bb.putInt(version);
        if (publicKey != null) {
            bb.put(publicKey.getEncoded());
        }

        // An empty random also added nothing to len above, so the buffer is always filled exactly.
        if (random != null && random.length > 0) {
            bb.put(random);
        }

        // The buffer is heap-allocated, so array() returns the whole backing array, whose length
        // is len.
        return bb.array();
    }

    public int getCipherId() {
        return cipherId;
    }

    public List<ServerLocation> getExitRelays() {
        return exitRelays;
    }

    @Override
    public String toString() {

        JSONObject json = new JSONObject();
        
        try {
            json.put("v", version);
            json.put("ci", cipherId);

            json.put("d", delay);
            json.put("tc", totalCount);
            json.put("rc", resultCode);

            // Byte fields are omitted when null or empty, so parsing this text leaves those fields
            // null.
            if (ephemeralKey != null && ephemeralKey.length > 0) {
                json.put("e", Encoding.encode(ephemeralKey, Version.getVersion()));
            }

            if (random != null && random.length > 0) {
                json.put("r", Encoding.encode(random, Version.getVersion()));
            }

            if (signature != null && signature.length > 0) {
                json.put("s", Encoding.encode(signature, Version.getVersion()));
            }
            if (publicKey != null) {
                json.put("p", Encoding.encode(publicKey.getEncoded(), Version.getVersion()));
                json.put("pa", publicKey.getAlgorithm());
            }
            if (certificate != null) {
                try {
                    json.put("c", Encoding.encode(certificate.getEncoded(), Version.getVersion()));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // er is written only for a non-empty list; parse would turn an empty string into an
            // empty list anyway.
            if (exitRelays!= null && exitRelays.size() > 0) {
                json.put("er", serializeExitRelays(exitRelays));
            }

        } catch (JSONException e) {
            // On a JSONException the keys put so far are still returned as text.
            e.printStackTrace();
        }

        return json.toString();
    }

}
