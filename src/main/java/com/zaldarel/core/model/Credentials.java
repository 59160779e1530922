/*
 * Holds a username and password and writes them as JSON under "un" and "p". org.json drops a key
 * whose value is null, so an unset field is simply absent.
 */
package com.zaldarel.core.model;

import org.json.JSONException;
import org.json.JSONObject;

public class Credentials {

  private String username =  null;
  private String password =  null;

  public JSONObject toJson() {
    JSONObject data = new JSONObject();
    try {
      data.put("un", username);
      data.put("p", password);
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return data;
  }

  public void setUsername(String username) { this.username = username; }

  public void setPassword(String password) { this.password = password; }

}
