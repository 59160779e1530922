/*
 * Process-wide single holder, created eagerly when the class loads, for key material. Only the
 * current and pending key blocks are exposed, through plain unsynchronized getters and setters.
 */
package com.zaldarel.client.android.protocol;

import com.zaldarel.util.time.KeyBlock;

import java.security.PrivateKey;
import java.security.PublicKey;

import javax.crypto.SecretKey;

public class KeyHolder {

    private static KeyHolder instance = new KeyHolder();

    private PublicKey publicKey = null;
    private PublicKey serverPublicKey = null;
    private PrivateKey privateKey = null;
    private SecretKey secretKey = null;
    private SecretKey encryptKey = null;
    private SecretKey decryptKey = null;
    private KeyBlock currentKey = null;
    /**
     * Both key blocks start null until set, so callers must handle a null current or pending key.
     */
    private KeyBlock pendingKey = null;
    
    public static KeyHolder getInstance() {
        return instance;
    }

    public void setCurrentKey(KeyBlock currentKey) {
        this.currentKey = currentKey;
    }

    public KeyBlock getCurrentKey() {
        return currentKey;
    }

    public void setPendingKey(KeyBlock pendingKey) {
        this.pendingKey = pendingKey;
    }

    public KeyBlock getPendingKey() {
        return pendingKey;
    }

}//KeyHolder
