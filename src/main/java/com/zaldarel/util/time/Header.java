/*
 * Builds the JSON text of a request header: a fixed version, the country, the revision and the
 * notify flag. The session ticket is nested under t and the connection parameters under ch, each
 * only when it has been set.
 */
package com.zaldarel.util.time;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request header, written as JSON.
 */
public class Header {
    protected int version = 1;
    private String country = "US";
    private int revision = 0;
    /**
     * No setter changes notify, so the header always writes false for n.
     */
    private boolean notify = false;
    private SessionTicket ticket = null;
    private ConnectionParams params = null;

    public Header() {
    }

    public SessionTicket getTicket() {
        return ticket;
    }

    public void setRevision(int revision) {
        this.revision = revision;
    }

    public void setParams(ConnectionParams params) {
        this.params = params;
    }

    public void setTicket(SessionTicket ticket) {
        this.ticket = ticket;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    @Override
    public String toString() {
        JSONObject json = new JSONObject();
        try {
            json.put("v", version);
            json.put("c", country);
            json.put("r", revision);
            json.put("n", notify);

            if (ticket != null) {
                json.put("t", ticket.toJson());
            }

            if (params != null) {
                json.put("ch", params.toJson());
            }

        } catch (JSONException e) {
            // On a JSONException the partly filled object is still returned as text.
            e.printStackTrace();
        }
        return json.toString();
    }

}
