/*
 * Gathers a connection's result code, device info, credentials, host info and hash into one JSON
 * object with short keys. Each nested part is built from that member's own JSON form and is left
 * out when the member is null.
 */
package com.zaldarel.core.model;

import com.zaldarel.codec.HexCodec;
import com.zaldarel.config.JsonModel;

import org.json.JSONException;
import org.json.JSONObject;

public class ConnectionRecord {

  private int resultCode = -1;
  private DeviceInfo deviceInfo = null;
  private Credentials credentials = null;
  private byte[] md5Hash = null;
  private JsonModel hostInfo = null;

  public ConnectionRecord() { }

  public int getResultCode() { return resultCode; }

  public void setResultCode(int resultCode) { this.resultCode = resultCode; }

  public void setDeviceInfo(DeviceInfo deviceInfo) {
    this.deviceInfo = deviceInfo;
  }

  public void setCredentials(Credentials credentials) {
    this.credentials = credentials;
  }


  public JSONObject toJson() {
    JSONObject data = new JSONObject();
    try {
      // The result code is always written, as -1 when never set, and an error here is swallowed
      // without a trace.
      data.put("rt",resultCode);
    } catch (JSONException e){ }

    if(deviceInfo != null) {
      try {
        data.put("ai", deviceInfo.toJson());
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }

    if(credentials != null) {
      try {
        data.put("c", credentials.toJson());
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }

    // The host info is printed and parsed back so it nests as a JSON object rather than as a
    // quoted string.
    if(hostInfo != null) {
      try {
        data.put("h", new JSONObject(hostInfo.toString()));
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }

    if(md5Hash != null) {
      try {
        // The hash bytes go out as a hex string.
        data.put("md5", HexCodec.toHex(md5Hash));
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }

    return data;
  }

  @Override
  public String toString() {
    return this.toJson().toString();
  }

}
