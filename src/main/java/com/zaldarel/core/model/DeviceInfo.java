/*
 * Describes the local device for JSON output. The OS name and version come from JVM system
 * properties at construction. The id, attachment bytes, device name and domain are filled in by
 * the caller.
 */
package com.zaldarel.core.model;

import com.zaldarel.codec.HexCodec;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfo {

  private byte[] attachment = null;
  private String osName = null;
  private String osVersion = null;
  private String uuid = null;
  private String deviceName = null;
  private String domain = null;



  public DeviceInfo() {
    this.setOsName(System.getProperty("os.name"));
    this.setOsVersion(System.getProperty("os.version"));
  }

  public DeviceInfo(String uuid, byte[] attachment) {
    this.setUuid(uuid);
    this.setAttachment(attachment);
    this.setOsName(System.getProperty("os.name"));
    this.setOsVersion(System.getProperty("os.version"));
  }



  public JSONObject toJson() {
    JSONObject data = new JSONObject();
    try {
      // org.json drops keys put with a null value, so "on", "ov" and "uu" appear only when their
      // fields are set, just like the optional keys below.
      data.put("on", osName);
      data.put("ov", osVersion);
      data.put("uu", uuid);

      // An empty attachment is left out just as a null one is; otherwise its bytes go out as a hex
      // string.
      if(attachment != null && attachment.length > 0) {
        data.put("av", HexCodec.toHex(attachment));
      }

      if(deviceName != null) {
        data.put("dn", deviceName);
      }

      if(domain != null) {
        data.put("dm", domain);
      }

    } catch (JSONException e) {
      e.printStackTrace();
    }
    return data;
  }

  public void setOsName(String osName) { this.osName = osName; }

  public void setAttachment(byte[] attachment) {
    this.attachment = attachment;
  }

  public void setOsVersion(String osVersion) { this.osVersion = osVersion; }

  public void setUuid(String uuid) {
    this.uuid = uuid;
  }

  public void setDeviceName(String deviceName) { this.deviceName = deviceName; }

  public void setDomain(String domain) { this.domain = domain; }

  @Override
  public String toString() { return this.toJson().toString(); }


}
