/*
 * Holds address, proxy, location and local network details about an endpoint, with compact JSON
 * conversion and a field-by-field copy. fromJson reads exactly the keys that toJson writes, so a
 * round trip keeps those values. The same round trip resets latitude, city, gateway and the other
 * memory-only fields to null or zero. clone keeps them all, so use clone, not JSON, when a full
 * copy is needed.
 */
package com.zaldarel.core.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only ip4, ip6, proxyIp4, proxyIp6, countryCode, regionCode and location travel through JSON.
 * The other fields exist only in memory and are carried over by clone.
 */
public class IpInfo{

  private String ip4= null;
  private String ip6= null;
  private String proxyIp4 = null;
  private String proxyIp6 = null;

  private String countryCode = null;
  /**
   * Zero stands for no region code, yet toJson still writes it, so a reader cannot tell an unset
   * code from a real 0.
   */
  private int regionCode = 0;
  private String location= null;
  private String region= null;
  private String city= null;
  private String provider= null;
  private String carrier= null;

  private float latitude = 0.0f;
  private float longitude = 0.0f;
  private String hostname = null;
  private String netmask = null;
  private String gateway = null;
  private String dnsServer = null;
  private String macAddress = null;

  public IpInfo() {}

  /**
   * Reads each key in its own try block, so a missing or mistyped key leaves only that field at
   * its default and the others still load. No JSONException escapes. Keys not listed here are
   * ignored.
   */
  public static IpInfo fromJson(JSONObject json) {
    IpInfo data = new IpInfo();
    try {
      data.setIp4(json.getString("i4"));
    } catch (JSONException e) {  }

    try {
      data.setIp6(json.getString("i6"));
    } catch (JSONException e) {  }

    try {
      data.setProxyIp4(json.getString("p4"));
    } catch (JSONException e) {  }

    try {
      data.setProxyIp6(json.getString("p6"));
    } catch (JSONException e) {  }

    try {
      data.setCountryCode(json.getString("cc"));
    } catch (JSONException e) {  }

    // A missing "rc" leaves regionCode at 0, the same value toJson writes for an unset code, so
    // both cases read back alike.
    try {
      data.setRegionCode(json.getInt("rc"));
    } catch (JSONException e) {  }

    try {
      data.setLocation(json.getString("l"));
    } catch (JSONException e) {  }

    return data;
  }


  public String getLocation() { return location; }
  public void setLatitude(float latitude) { this.latitude = latitude; }
  public void setRegionCode(int regionCode) { this.regionCode = regionCode; }
  public void setLocation(String location) { this.location = location; }
  public String getIp6() { return ip6; }
  public void setLongitude(float longitude) { this.longitude = longitude; }
  public void setIp6(String ip6) { this.ip6 = ip6; }
  public String getProxyIp6() { return proxyIp6; }
  public void setProxyIp6(String proxyIp6) { this.proxyIp6 = proxyIp6; }
  public String getIp4() { return ip4; }
  public void setIp4(String ip4) { this.ip4 = ip4; }
  public String getRegion() { return region; }
  public void setRegion(String region) { this.region = region; }
  public String getCity() { return city; }
  public void setCity(String city) { this.city = city; }
  public String getCountryCode() { return countryCode; }
  public void setCountryCode(String countryCode) { this.countryCode = countryCode; }
  public String getProvider() { return provider; }
  public void setProvider(String provider) { this.provider = provider; }
  public String getCarrier() { return carrier; }
  public void setCarrier(String carrier) { this.carrier = carrier; }
  public float getLatitude(){ return this.latitude; }

  public void setHostname(String hostname) { this.hostname = hostname; }
  public float getLongitude() { return this.longitude; }
  public void setNetmask(String netmask) { this.netmask = netmask; }
  public String getHostname() { return this.hostname; }
  public void setGateway(String gateway) { this.gateway = gateway; }
  public String getNetmask() { return this.netmask; }
  public void setDnsServer(String dnsServer) { this.dnsServer = dnsServer; }
  public String getGateway() { return this.gateway; }
  public void setMacAddress(String macAddress) { this.macAddress = macAddress; }
  public String getDnsServer() { return this.dnsServer; }
  public void setProxyIp4(String proxyIp4) { this.proxyIp4 = proxyIp4; }
  public String getMacAddress() { return this.macAddress; }
  public String getProxyIp4() { return proxyIp4; }
  public int getRegionCode() { return this.regionCode; }





  /**
   * Builds a new IpInfo and copies all eighteen fields through their getters and setters. The
   * strings are immutable and the numbers are primitives, so changing the copy's fields never
   * touches the source. It returns Object, so callers must cast the result.
   */
  public Object clone() {

    IpInfo data = new IpInfo();
    data.setIp4(this.getIp4());
    data.setRegion(this.getRegion());
    data.setCity(this.getCity());
    data.setCountryCode(this.getCountryCode());
    data.setProvider(this.getProvider());
    data.setCarrier(this.getCarrier());
    data.setLatitude(this.getLatitude());
    data.setLongitude(this.getLongitude());
    data.setHostname(this.getHostname());
    data.setNetmask(this.getNetmask());
    data.setGateway(this.getGateway());
    data.setDnsServer(this.getDnsServer());


    data.setMacAddress(this.getMacAddress());

    data.setProxyIp4(this.getProxyIp4());

    data.setRegionCode(this.getRegionCode());


    data.setIp6(this.getIp6());
    data.setProxyIp6(this.getProxyIp6());
    data.setLocation(this.getLocation());

    return data;
  }

  /**
   * Writes only the string fields that are non-null and skips every memory-only field. "rc" is the
   * one key always present, so even a fresh object yields {"rc":0}.
   */
  public JSONObject toJson() {
    JSONObject data = new JSONObject();
    try {
      if(ip4 != null ) {
        data.put("i4", ip4);
      }
      if(ip6 != null) {
        data.put("i6", ip6);
      }
      if(proxyIp4 != null) {
        data.put("p4", proxyIp4);
      }
      if(proxyIp6 != null) {
        data.put("p6", proxyIp6);
      }
      if(countryCode != null) {
        data.put("cc", countryCode);
      }

      // Example: an object with only ip6 and city set gives a JSON with just "i6" and "rc":0. The
      // city is lost, and fromJson would restore the ip6 and a zero region code.
      data.put("rc", regionCode);

      if(location != null) {
        data.put("l", location);
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return data;
  }

  @Override
  public String toString() {
    // Returns the same compact JSON as toJson, so memory-only fields never show up here.
    return this.toJson().toString();
  }


}
