/*
 * Represents one server location and maps it to and from a JSON object with the keys "cc", "l" and
 * "rc".
 */
package com.zaldarel.config;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A server record with country code, location and region code. equals and hashCode use all three
 * fields.
 */
public class ServerLocation {

    /**
     * These are the values kept whenever fromJson finds no matching key: "UN", no location and
     * region 0.
     */
    String countryCode = "UN";
    String location = null;
    int regionCode = 0;

    public ServerLocation()
    {

    }


    public ServerLocation(String countryCode, int regionCode, String location)
    {
        this.countryCode = countryCode;
        this.regionCode = regionCode;
        this.location = location;
    }

    /**
     * Always returns a new object; each key is read separately, so one missing key leaves only
     * that field at its default.
     */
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
            ret.setLocation(null);
        }

        try {
            ret.setRegionCode(jobj.getInt("rc"));
        } catch (JSONException je) {

        }

        return ret;
    }


    public String getCountryCode() {
        return countryCode;
    }

    public void setRegionCode(int regionCode) {
        this.regionCode = regionCode;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public int getRegionCode()
    {
        return regionCode;
    }
    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }


    public JSONObject toJson()
    {
        JSONObject jobj = new JSONObject();
        try {

            // Null fields are left out but "rc" is always written, so fromJson restores the same
            // values.
            if (countryCode != null)
                jobj.put("cc", countryCode);

            if (location != null)
                jobj.put("l", location);

            jobj.put("rc", regionCode);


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

            // Returning when exactly one location is null means location.equals below is reached
            // only with a non-null location.
            if ((location == null && sl.location != null) || (location != null && sl.location == null))
                return false;

            if (countryCode.equals(sl.getCountryCode()) && regionCode == sl.regionCode && (location == null && sl.location == null|| location.equals(sl.location)))
                ret = true;
        }

        return ret;
    }

    public int hashCode() {
        // Sums the same parts equals compares, so equal objects hash alike; for example, country
        // "UN", region 3 and no location give "UN".hashCode() + 3.
        int ret = countryCode.hashCode() + regionCode;
        if (location != null)
            ret += location.hashCode();
        return ret;
    }

    public String toString()
    {
        return toJson().toString();
    }

}
