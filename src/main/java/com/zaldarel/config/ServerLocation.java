package com.zaldarel.config;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A server record with country code, location and relay count. equals and hashCode use all three
 * fields.
 */
public class ServerLocation {

    /**
     * Must stay non-null, because equals and hashCode call methods on it.
     */
    String countryCode = "UN";
    String location = null;
    int relayCount = 0;

    public ServerLocation()
    {

    }


    public ServerLocation(String countryCode, int relayCount, String location)
    {
        this.countryCode = countryCode;
        this.relayCount = relayCount;
        this.location = location;
    }

    public static ServerLocation fromJson(JSONObject jobj)
    {
        ServerLocation ret = new ServerLocation();


        try
        {
            ret.setCountryCode(jobj.getString("cc"));
        }catch(JSONException je){

        }

        try {
            ret.setLocation(jobj.getString("l"));
        } catch (JSONException je) {
            // A missing "l" sets location to null explicitly.
            ret.setLocation(null);
        }

        try {
            ret.setRelayCount(jobj.getInt("rc"));
        } catch (JSONException je) {

        }

        return ret;
    }


    public String getCountryCode() {
        return countryCode;
    }

    public void setRelayCount(int relayCount) {
        this.relayCount = relayCount;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public int getRelayCount()
    {
        return relayCount;
    }
    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }


    public JSONObject toJson()
    {
        JSONObject jobj = new JSONObject();
        try {

            if (countryCode != null)
                jobj.put("cc", countryCode);

            if (location != null)
                jobj.put("l", location);

            // "rc" is always written; "cc" and "l" are left out when null.
            jobj.put("rc", relayCount);


        }catch(JSONException je)
        {
            je.printStackTrace();
        }


        return jobj;
    }

    public boolean equals(Object o)
    {
        boolean ret = false;
        if (o != null && o instanceof ServerLocation )
        {
            ServerLocation sl = (ServerLocation)o;

            // Rejects the case where exactly one location is null, so the location.equals call
            // below never runs on null.
            if ((location == null && sl.location != null) || (location != null && sl.location == null))
                return false;

            if (countryCode.equals(sl.getCountryCode()) && relayCount == sl.relayCount && (location == null && sl.location == null|| location.equals(sl.location)))
                ret = true;
        }

        return ret;
    }

    /**
     * Sums the field hashes, with a null location adding 0, which keeps it consistent with equals.
     */
    public int hashCode() {
        int ret = countryCode.hashCode() + relayCount;
        if (location != null)
            ret += location.hashCode();
        return ret;
    }

    public String toString()
    {
        return toJson().toString();
    }

}
