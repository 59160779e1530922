/*
 * Holds the connection settings for one server and converts them to and from org.json objects
 * keyed by short names. fromJson reads the shared settings (version, credentials, transport flags
 * and ports, public key, geo info, server records), and fromJsonFull adds the selected protocol,
 * selected server, name and the secure and auto-select flags on top. buildBaseJson and toJson
 * write the same two groups, so toJsonString and fromJsonString round trip. Each key is read in
 * its own try block, so a missing or mistyped key keeps the field's default instead of aborting
 * the parse.
 */
package com.zaldarel.config;

import com.zaldarel.core.model.IpInfo;
import com.zaldarel.client.Protocol;
import com.zaldarel.util.time.SessionTicket;
import com.zaldarel.util.time.Version;
import com.zaldarel.codec.Encoding;
import com.zaldarel.codec.HexCodec;

import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerConfig {

    /**
     * Decides the public key text format in both directions: 1 means hex, and any other value
     * means Encoding with the current Version, so the version must be known before "pk" is read or
     * written.
     */
    private int version = 1;
    private String serverName = null;
    private boolean secure = false;
    private boolean autoSelect = false;
    private byte[] certificate = null;
    private boolean fetched = false;
    private boolean tunnel = false;

    private String protocolVersion = null;
    private boolean locked = false;

    private String label = null;
    private IpInfo geoInfo = null;

    /**
     * A port of -1 means unset; getEnabledProtocols skips any port that is not positive, so HTTPS
     * is the only transport with a usable default port (443).
     */
    private int udpPort = -1;
    private int tcpPort = -1;
    private int httpPort = -1;
    private int httpsPort = 443;

    /**
     * With these defaults a fresh config reports just HTTPS: UDP is enabled but its port is -1,
     * and HTTP and TCP are disabled.
     */
    private boolean udpEnabled = true;
    private boolean tcpEnabled = false;
    private boolean httpEnabled = false;
    private boolean httpsEnabled = true;

    private byte[] publicKeyBytes = null;
    /**
     * Starts empty; the JSON writer adds "sr" only when the list holds at least one record, and
     * fromJson replaces the list only for a non-empty array.
     */
    private List<ServerLocation> serverRecords = new ArrayList<>();
    private ServerLocation selectedServer = null;
    private SessionTicket credentials = null;

    /**
     * Marked transient for Java serialization only; toJson still writes it as "sp" and
     * fromJsonFull reads it back.
     */
    private transient Protocol protocol;


    /**
     * Parses the text and delegates to fromJsonFull; text that is not a JSON object yields a
     * config with all defaults rather than null or an exception.
     */
    public static ServerConfig fromJsonString(String data) {
        try {
            JSONObject jobj = new JSONObject(data);
            return ServerConfig.fromJsonFull(jobj);
        } catch (JSONException je) {
            je.printStackTrace();
            return new ServerConfig();
        }
    }


    public static ServerConfig fromJson(JSONObject jobj) {

        // A null object gives null here, unlike the error path of fromJsonString, which returns a
        // default config.
        if (jobj == null)
            return null;

        ServerConfig cfg = new ServerConfig();
        try {
            // If "v" is missing the version stays 1, which makes the "pk" value below be read as
            // hex.
            cfg.setVersion(jobj.getInt("v"));
        } catch (JSONException je) {
            je.printStackTrace();
        }


        try{
            // Credentials are optional: an absent "ct" leaves them null without printing a trace.
            SessionTicket st = SessionTicket.fromJson(jobj.getJSONObject("ct"));
            cfg.setCredentials(st);
        } catch (JSONException je)
        {

        }


        try {
            cfg.setTunnel(jobj.getBoolean("t"));
        } catch (JSONException je) {
            je.printStackTrace();
        }


        try {
            cfg.setProtocolVersion(jobj.getString("pv"));
        } catch (JSONException je) {

        }



        // The four enabled flags are read before any port because each port is parsed only when
        // its flag is on; an absent flag keeps the default of HTTPS and UDP on, HTTP and TCP off.
        try {
            cfg.setHttpEnabled(jobj.getBoolean("he"));
        } catch (JSONException je) {

        }


        try {
            cfg.setHttpsEnabled(jobj.getBoolean("hse"));
        } catch (JSONException je) {

        }

        try {
            cfg.setUdpEnabled(jobj.getBoolean("ue"));
        } catch (JSONException je) {

        }

        try {
            cfg.setTcpEnabled(jobj.getBoolean("te"));
        } catch (JSONException je) {

        }


        // Example: {"he":true,"hp":8080} sets the HTTP port to 8080, while {"hp":8080} alone
        // leaves HTTP off and its port at -1.
        if (cfg.isHttpEnabled())
            try {
                cfg.setHttpPort(jobj.getInt("hp"));
            } catch (JSONException je) {
                je.printStackTrace();
            }

        if (cfg.isHttpsEnabled())
            try {
                cfg.setHttpsPort(jobj.getInt("hsp"));
            } catch (JSONException je) {
                je.printStackTrace();
            }

        if (cfg.isUdpEnabled())
            try {
                cfg.setUdpPort(jobj.getInt("up"));
            } catch (JSONException je) {
                je.printStackTrace();
            }


        if (cfg.isTcpEnabled())
            try {
                cfg.setTcpPort(jobj.getInt("tp"));
            } catch (JSONException je) {
                je.printStackTrace();
            }


        try {
            // An empty string leaves the key bytes null, and a missing "pk" only prints a trace.
            String pk = jobj.getString("pk");
            // Version 1 stores the key as hex, later versions use the versioned encoding
            if (pk != null && pk.length() > 0)
                cfg.setPublicKey(cfg.getVersion() == 1 ? HexCodec.fromHex(pk) : Encoding.decode(pk, Version.getVersion()));
        } catch (JSONException je) {
            je.printStackTrace();
        }


        try {
            JSONObject geoJson = jobj.getJSONObject("g");
            if (geoJson != null)
                cfg.setGeoInfo(IpInfo.fromJson(geoJson));
        } catch (JSONException je) {
            je.printStackTrace();
        }

        try {
            // The list replaces the default only for a non-empty array; an element that is not a
            // JSON object throws out of the loop, so none of the records collected so far are
            // stored.
            JSONArray rary = jobj.getJSONArray("sr");
            if (rary != null && rary.length() > 0) {

                List<ServerLocation> recs = new ArrayList<ServerLocation>(rary.length());
                for (int i = 0; i < rary.length(); i++) {
                    ServerLocation rec = ServerLocation.fromJson(rary.getJSONObject(i));
                    if (rec != null)
                        recs.add(rec);
                }

                cfg.setServerRecords(recs);

            }
        } catch (JSONException je) {
            je.printStackTrace();
        }



        return cfg;
    }


    /**
     * Writes the keys fromJson reads, in the same shape, so its output parses back into the shared
     * settings.
     */
    private JSONObject buildBaseJson(boolean inclCertBytes)
    {
        JSONObject jobj = new JSONObject();
        try {
            jobj.put("v", getVersion());
            jobj.put("t", isTunnel());


            if (credentials != null)
                jobj.put("ct", credentials.toJson());



            if (getProtocolVersion() != null)
                jobj.put("pv", getProtocolVersion());

            // Each flag is always written but its port only when the flag is on, mirroring
            // fromJson; a disabled TCP with port 9000 writes "te":false and no "tp", so reading it
            // back gives port -1.
            jobj.put("he", isHttpEnabled());
            if (isHttpEnabled())
                jobj.put("hp", getHttpPort());

            jobj.put("hse", isHttpsEnabled());
            if (isHttpsEnabled())
                jobj.put("hsp", getHttpsPort());

            jobj.put("ue", isUdpEnabled());
            if (isUdpEnabled())
                jobj.put("up", getUdpPort());

            jobj.put("te", isTcpEnabled());
            if (isTcpEnabled())
                jobj.put("tp", getTcpPort());


            // Uses the same version rule as fromJson, so the text decodes with the matching codec
            // on the way back.
            jobj.put("pk", getVersion() == 1 ? HexCodec.toHex(getPublicKeyBytes()) : Encoding.encode(getPublicKeyBytes(), Version.getVersion()));


            if (geoInfo != null)
                jobj.put("g", geoInfo.toJson());

            if (serverRecords.size() > 0) {
                JSONArray ary = new JSONArray();
                for (ServerLocation sr : serverRecords)
                    ary.put(sr.toJson());

                jobj.put("sr", ary);
            }

        } catch (JSONException je) {
            je.printStackTrace();
        }


        return jobj;
    }


    public SessionTicket getCredentials()
    {
        return this.credentials;
    }

    public void setUdpPort(int udpPort) {
        this.udpPort = udpPort;
    }

    public void setGeoInfo(IpInfo geoInfo) {
        this.geoInfo = geoInfo;
    }

    public void setCredentials(SessionTicket credentials)
    {
        this.credentials = credentials;
    }


    public void setProtocol(Protocol protocol) {
        this.protocol = protocol;
    }

    public void setSelectedServer(ServerLocation selectedServer) {
        this.selectedServer = selectedServer;
    }

    /**
     * Keeps the given list itself, so later changes by the caller show up in this config and its
     * JSON.
     */
    public void setServerRecords(List<ServerLocation> serverRecords) {
        this.serverRecords = serverRecords;
    }

    public void setUdpEnabled(boolean udpEnabled) {
        this.udpEnabled = udpEnabled;
    }

    public void setPublicKey(byte[] publicKeyBytes) {
        this.publicKeyBytes = publicKeyBytes;
    }


    /**
     * Runs fromJson for the shared keys, then reads "sp", "ss", "n", "s" and "ai"; each absent key
     * keeps its default.
     */
    public static ServerConfig fromJsonFull(JSONObject jobj) {

        ServerConfig ret = ServerConfig.fromJson(jobj);

        try {
            String protocolName = jobj.getString("sp");
            if (protocolName != null) {
                // valueOf needs the exact enum constant name, as toJson writes it; an unknown name
                // raises IllegalArgumentException, which the JSONException handler does not catch.
                ret.setProtocol(Protocol.valueOf(protocolName));
            }
        } catch (JSONException je) {

        }


        try {
            JSONObject selectedJson = jobj.getJSONObject("ss");
            if (selectedJson != null) {
                ServerLocation rec = ServerLocation.fromJson(selectedJson);
                ret.setSelectedServer(rec);
            }
        } catch (JSONException je) {

        }


        try {
            ret.setServerName(jobj.getString("n"));
        } catch (JSONException je) {

        }


        try {
            ret.setSecure(jobj.getBoolean("s"));
        } catch (JSONException je) {

        }


        try {
            ret.setAutoSelect(jobj.getBoolean("ai"));
        } catch (JSONException je) {

        }


        return ret;
    }


    public void setTcpPort(int tcpPort) {
        this.tcpPort = tcpPort;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public void setTcpEnabled(boolean tcpEnabled) {
        this.tcpEnabled = tcpEnabled;
    }

    /**
     * Builds on toJson, so the text carries the keys fromJsonFull reads and fromJsonString can
     * restore the full config.
     */
    public String toJsonString()
    {
        return toJson().toString();
    }




    public void setHttpPort(int httpPort) {
        this.httpPort = httpPort;
    }

    public void setProtocolVersion(String protocolVersion) {
        this.protocolVersion = protocolVersion;
    }

    public void setTunnel(boolean tunnel) {
        this.tunnel = tunnel;
    }

    public List<ServerLocation> getServerRecords() {
        return serverRecords;
    }

    public void setHttpsPort(int httpsPort) {
        this.httpsPort = httpsPort;
    }

    public void setSecure(boolean secure) {
        this.secure = secure;
    }

    public boolean isUdpEnabled() {
        return udpEnabled;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public void setHttpEnabled(boolean httpEnabled) {
        this.httpEnabled = httpEnabled;
    }

    public void setHttpsEnabled(boolean httpsEnabled) {
        this.httpsEnabled = httpsEnabled;
    }

    public boolean isTcpEnabled() {
        return tcpEnabled;
    }

    public void setAutoSelect(boolean autoSelect) {
        this.autoSelect = autoSelect;
    }

    public int getUdpPort() {
        return udpPort;
    }

    public int getTcpPort() {
        return tcpPort;
    }

    public boolean isTunnel() {
        return tunnel;
    }

    public IpInfo getGeoInfo() {
        return geoInfo;
    }

    public String getServerName() {
        return serverName;
    }

    public byte[] getPublicKeyBytes() {
        return publicKeyBytes;
    }

    /**
     * Rebuilds an RSA key from the stored bytes on every call, treating them as an X.509 encoded
     * public key; bytes in another form give InvalidKeySpecException.
     */
    public PublicKey getPublicKey() throws NoSuchAlgorithmException, InvalidKeySpecException {
        KeyFactory kf = KeyFactory.getInstance("RSA");
        return kf.generatePublic(new X509EncodedKeySpec(getPublicKeyBytes()));
    }

    public boolean isSecure() {
        return secure;
    }

    public Protocol getProtocol() {
        return this.protocol;
    }

    public ServerLocation getSelectedServer() {
        return selectedServer;
    }

    public int getHttpPort() {
        return httpPort;
    }

    public boolean isHttpEnabled() {
        return httpEnabled;
    }

    public int getHttpsPort() {
        return httpsPort;
    }

    public boolean isHttpsEnabled() {
        return httpsEnabled;
    }

    public boolean isAutoSelect() {
        return autoSelect;
    }

    public int getVersion() {
        return version;
    }

    public String getProtocolVersion() {
        return protocolVersion;
    }

    /**
     * Adds the keys only fromJsonFull reads on top of the base object; name, protocol and selected
     * server are left out when null, while "s" and "ai" are always written.
     */
    public JSONObject toJson() {
        JSONObject jobj = buildBaseJson(false);

        try {
            if (serverName != null)
                jobj.put("n", serverName);

            if (getProtocol() != null)
                jobj.put("sp", protocol.name());

            if (getSelectedServer() != null)
                jobj.put("ss", getSelectedServer().toJson());


            jobj.put("s", isSecure());

            jobj.put("ai", isAutoSelect());


        } catch (JSONException je) {
            je.printStackTrace();
        }

        return jobj;
    }


    /**
     * Lists usable transports in the fixed order HTTP, HTTPS, TCP, UDP, and a transport counts
     * only when its flag is on and its port is above zero. Example: UDP enabled with port 5000
     * plus the default HTTPS gives [HTTPS, UDP].
     */
    public List<Protocol> getEnabledProtocols(){
        List<Protocol> ret = new ArrayList<Protocol>();



        if (getHttpPort() > 0 && isHttpEnabled())
            ret.add(Protocol.HTTP);


        if (getHttpsPort() > 0 && isHttpsEnabled())
            ret.add(Protocol.HTTPS);


        if (getTcpPort() > 0 && isTcpEnabled())
            ret.add(Protocol.TCP);



        if (getUdpPort() > 0 && isUdpEnabled())
            ret.add(Protocol.UDP);


        return ret;
    }



}
