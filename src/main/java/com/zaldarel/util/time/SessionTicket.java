/*
 * Represents a session ticket that travels as JSON. toJson writes every field under a short key,
 * and fromJson, or parse from text, rebuilds a ticket from it. A ticket created directly starts
 * fresh, with 30 maximum uses and an expiry of Long.MAX_VALUE until setExpiryTime is called.
 */
package com.zaldarel.util.time;

import org.json.JSONException;
import org.json.JSONObject;

import com.zaldarel.codec.Encoding;

public class SessionTicket {
    private int version = 1;
    private byte[] secret = null;
    private long creationTime = 0L;
    private long expiryTime = Long.MAX_VALUE;
    private boolean fresh = true;
    private int maxUses = 30;
    private String user = null;

    private boolean signed = false;

    private boolean serverVerified = false;

    public SessionTicket() {

    }

    public static SessionTicket fromJson(JSONObject json) {
        SessionTicket ticket;
        try {
            ticket = new SessionTicket();
            // v, tc, te, sv, f and m are required. If any is missing or cannot be read as its
            // type, the stack trace is printed and null is returned. toJson therefore always
            // writes all six, so its output stays readable by fromJson.
            ticket.version = json.getInt("v");
            ticket.creationTime = json.getLong("tc");
            ticket.expiryTime = json.getLong("te");
            ticket.serverVerified = json.getBoolean("sv");
            ticket.fresh = json.getBoolean("f");
            ticket.maxUses = json.getInt("m");
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        // u, sg and s are optional; a missing one keeps its default: a null user, unsigned, or a
        // null secret.
        try {
            ticket.user = json.getString("u");
        } catch (JSONException e) {
        }

        try {
            ticket.signed = json.getBoolean("sg");
        } catch (JSONException e) {
        }

        try {
            ticket.secret = Encoding.decode(json.getString("s"), Version.getVersion());
        } catch (JSONException e) {
        }

        return ticket;
    }

    public static SessionTicket parse(String crypto) {

        SessionTicket ticket = null;

        try {
            JSONObject all = new JSONObject(crypto);
            // Text that is not JSON is printed and gives null, the same result as a ticket that
            // lacks a required field.
            ticket = fromJson(all);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return ticket;
    }

    public long getExpiryTime() {
        return expiryTime;
    }

    public long getCreatedTime() {
        return creationTime;
    }

    public void setCreationTime(long creationTime) {
        this.creationTime = creationTime;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public void setServerVerified(boolean serverVerified) {
        this.serverVerified = serverVerified;
    }

    public void setExpiryTime(long expiryTime) {
        this.expiryTime = expiryTime;
    }

    public boolean isFresh() {
        return fresh;
    }

    public int getMaxUses() {
        return maxUses;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("v", version);
            json.put("tc", creationTime);
            json.put("te", expiryTime);
            json.put("sv", serverVerified);
            json.put("sg", signed);
            json.put("f", fresh);
            json.put("m", maxUses);

            if (user != null) {
                json.put("u", user);
            }

            // A null or empty secret writes no s key, and fromJson then leaves secret null.
            if (secret != null && secret.length > 0) {
                json.put("s", Encoding.encode(secret, Version.getVersion()));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    @Override
    public String toString() {
        return toJson().toString();
    }

}
