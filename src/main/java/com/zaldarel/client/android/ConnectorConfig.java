/*
 * Holds a connector choice as five fields and round-trips it through a compact JSON object with
 * the keys sp, h, n, p and pp. toString writes that JSON and leaves sp out when no protocol is
 * set. parse rebuilds an instance from the text and turns any malformed input into null instead of
 * an exception.
 */
package com.zaldarel.client.android;

import com.zaldarel.client.Protocol;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The saved account of the automatic tab: the relay's country and region code and the exit
 * server's country and region code. toString is what parse reads.
 */
public class ConnectorConfig {

    private Protocol protocol = null;
    private String relayCountryCode = null;
    private String exitCountryCode = null;
    private int relayRegionCode = 0;
    private int exitRegionCode = 0;

    /**
     * Returns null for text that is not a stored account.
     */
    public static ConnectorConfig parse(String text) {
        try {
            JSONObject jobj = new JSONObject(text);
            ConnectorConfig cfg = new ConnectorConfig();
            // sp is optional, but an unknown name makes valueOf throw IllegalArgumentException,
            // and the catch turns that into null.
            if (jobj.has("sp"))
                cfg.setProtocol(Protocol.valueOf(jobj.getString("sp")));
            // A missing country key reads back as null, which matches toString, where putting a
            // null value leaves the key out.
            cfg.setRelayCountryCode(jobj.optString("h", null));
            cfg.setExitCountryCode(jobj.optString("n", null));
            // The region numbers are required: without p or pp, getInt throws JSONException and
            // the whole parse returns null.
            cfg.setRelayRegionCode(jobj.getInt("p"));
            cfg.setExitRegionCode(jobj.getInt("pp"));
            return cfg;
        } catch (JSONException | IllegalArgumentException e) {
            e.printStackTrace();
            return null;
        }
    }

    public void setProtocol(Protocol protocol) { this.protocol = protocol; }
    public String getRelayCountryCode() { return relayCountryCode; }
    public void setRelayCountryCode(String relayCountryCode) { this.relayCountryCode = relayCountryCode; }
    public String getExitCountryCode() { return exitCountryCode; }
    public void setExitCountryCode(String exitCountryCode) { this.exitCountryCode = exitCountryCode; }
    public int getRelayRegionCode() { return relayRegionCode; }
    public void setRelayRegionCode(int relayRegionCode) { this.relayRegionCode = relayRegionCode; }
    public int getExitRegionCode() { return exitRegionCode; }
    public void setExitRegionCode(int exitRegionCode) { this.exitRegionCode = exitRegionCode; }

    @Override
    public String toString() {
        JSONObject jobj = new JSONObject();
        try {
            if (protocol != null)
                jobj.put("sp", protocol.name());
            jobj.put("h", relayCountryCode);
            jobj.put("n", exitCountryCode);
            jobj.put("p", relayRegionCode);
            jobj.put("pp", exitRegionCode);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jobj.toString();
    }
}
