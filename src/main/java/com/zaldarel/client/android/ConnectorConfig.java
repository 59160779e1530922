package com.zaldarel.client.android;

import com.zaldarel.client.Protocol;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The saved account of the automatic tab: relay country code and region (host, port) and exit
 * server country code and relay count (name, publicPort). toString is what parse reads.
 */
public class ConnectorConfig {

    private Protocol protocol = null;
    private String host = null;
    private String name = null;
    private int port = 0;
    private int publicPort = 0;

    /**
     * Returns null for text that is not a stored account.
     */
    public static ConnectorConfig parse(String text) {
        try {
            JSONObject jobj = new JSONObject(text);
            ConnectorConfig cfg = new ConnectorConfig();
            if (jobj.has("sp"))
                cfg.setProtocol(Protocol.valueOf(jobj.getString("sp")));
            cfg.setHost(jobj.optString("h", null));
            cfg.setName(jobj.optString("n", null));
            cfg.setPort(jobj.getInt("p"));
            cfg.setPublicPort(jobj.getInt("pp"));
            return cfg;
        } catch (JSONException | IllegalArgumentException e) {
            e.printStackTrace();
            return null;
        }
    }

    public void setProtocol(Protocol protocol) { this.protocol = protocol; }
    public String getHost() { return host; }
    public void setHost(String host) { this.host = host; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public int getPort() { return port; }
    public void setPort(int port) { this.port = port; }
    public int getPublicPort() { return publicPort; }
    public void setPublicPort(int publicPort) { this.publicPort = publicPort; }

    @Override
    public String toString() {
        JSONObject jobj = new JSONObject();
        try {
            if (protocol != null)
                jobj.put("sp", protocol.name());
            jobj.put("h", host);
            jobj.put("n", name);
            jobj.put("p", port);
            jobj.put("pp", publicPort);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jobj.toString();
    }
}
