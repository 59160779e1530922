/*
 * Carries the connection parameters a client sends and serializes them to a JSON object with short
 * keys. Callers set the mode, public key, random, attestation and encryption flags, and then
 * toJson, or toString, writes every field. Binary fields are encoded with Encoding at
 * Version.getVersion() and left out when null or empty.
 */
package com.zaldarel.util.time;

import java.security.PublicKey;

import org.json.JSONException;
import org.json.JSONObject;

import com.zaldarel.codec.Encoding;

public class ConnectionParams {
    protected int version = 1;
    protected int mode = 0;
    protected byte[] random = null;
    protected PublicKey publicKey = null;
    private byte[] token = null;
    protected byte[] attestation = null;
    /**
     * token, transcriptCount, the two counters, resumeId and the app fields have no setters here,
     * so toJson always writes their initial values, for example 0 for transcriptCount.
     */
    private int transcriptCount;
    private int counterOne = 0;
    private int counterTwo = 0;
    private int resumeId = 0;
    private int authEnc = 2;
    private int appVersion = 1;
    private int appCipher = 1;
    private int appSign = 1;
    private int appMaxSize = 11;
    private boolean encrypted = true;
    private boolean encryptHeader = true;
    private boolean encryptData = true;

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setPublicKey(PublicKey publicKey) {
        this.publicKey = publicKey;
    }

    public void setEncrypted(boolean encrypted) {
        this.encrypted = encrypted;
    }

    public void setRandom(byte[] random) {
        // The array is stored by reference, so later changes made by the caller appear in the next
        // toJson.
        this.random = random;
    }

    public byte[] getRandom() {
        return random;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("v", version);
            json.put("d", mode);
            json.put("tc", transcriptCount);
            json.put("u1", counterOne);
            json.put("u2", counterTwo);
            json.put("ri", resumeId);
            if (attestation != null && attestation.length > 0) {
                json.put("a", Encoding.encode(attestation, Version.getVersion()));
            }
            if (random != null && random.length > 0) {
                json.put("r", Encoding.encode(random, Version.getVersion()));
            }
            if (token != null && token.length > 0) {
                json.put("t", Encoding.encode(token, Version.getVersion()));
            }

            if (publicKey != null) {
                json.put("p", Encoding.encode(publicKey.getEncoded(), Version.getVersion()));
                // The key is sent as its encoded form plus its algorithm name, the same p and pa
                // pair that Response reads back with KeyFactory.
                json.put("pa", publicKey.getAlgorithm());
            }

            json.put("ae", authEnc);
            json.put("av", appVersion);
            json.put("ac", appCipher);
            json.put("as", appSign);
            json.put("am", appMaxSize);
            json.put("e", encrypted);
            json.put("eh", encryptHeader);
            json.put("ed", encryptData);

        } catch (JSONException e) {
            // A JSONException is only printed; the method still returns the object with whatever
            // keys were put before the failure.
            e.printStackTrace();
        }

        return json;
    }

    public void setAuthEnc(int authEnc) {
        this.authEnc = authEnc;
    }

    public void setEncryptHeader(boolean encryptHeader) {
        this.encryptHeader = encryptHeader;
    }

    public void setAttestation(byte[] attestation) {
        this.attestation = attestation;
    }

    public void setEncryptData(boolean encryptData) {
        this.encryptData = encryptData;
    }

    @Override
    public String toString() {
        return toJson().toString();
    }

}
