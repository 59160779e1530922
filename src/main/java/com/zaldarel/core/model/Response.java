/*
 * Parses and builds the JSON form of a server reply. The reply holds a response code, an expiry
 * time, an optional session ticket and an optional array of server configurations. Each part is
 * read in its own try block, so a reply missing some keys still yields a Response with defaults
 * for those parts.
 */
package com.zaldarel.core.model;

import com.zaldarel.util.time.SessionTicket;
import com.zaldarel.config.ServerConfig;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Response extends BaseRecord{


  /**
   * Long.MAX_VALUE means no expiry was given, and fromJson keeps that value when "ae" is absent.
   */
  private long expireTime = Long.MAX_VALUE;
  private ServerConfig[] results = null;
  private SessionTicket content = null;

  public Response() {}

  /**
   * Text that is not a JSON object gives an empty Response with code -1 rather than null, so
   * callers need no null check.
   */
  public static Response fromJsonString(String jsonString) {
    try {
      return fromJson(new JSONObject(jsonString));
    } catch (JSONException e1) {
      e1.printStackTrace();
    }

    return new Response();
  }

  public static Response fromJson(JSONObject json) {
    Response data = new Response();

    // A missing "rc" or "ae" prints a stack trace and keeps the default, while the ticket and
    // configs below fail silently.
    try {
      data.setResponseCode(json.getInt("rc"));
    } catch (JSONException e) {
      e.printStackTrace();
    }

    try {
      data.setExpireTime(json.getLong("ae"));
    } catch (JSONException e) {
      e.printStackTrace();
    }

    try {
      JSONObject ticketJson = json.getJSONObject("ct");
      if(ticketJson != null) {
        SessionTicket ticket = SessionTicket.fromJson(ticketJson);
        data.setContent(ticket);
      }
    } catch (JSONException e) { }

    try {
      JSONArray rawConfigs = json.getJSONArray("r");
      // An empty array leaves results null, the same as a missing "r" key.
      if(rawConfigs != null && rawConfigs.length() > 0) {
        ServerConfig[] serverConfigs = new ServerConfig[rawConfigs.length()];
        for (int i = 0; i < rawConfigs.length(); ++i) {
          // Any element that is not an object throws a JSONException out of the loop. The partly
          // filled array is then dropped and results stay unset.
          serverConfigs[i] = ServerConfig.fromJsonFull(rawConfigs.getJSONObject(i));
        }
        data.setResults(serverConfigs);
      }
    } catch (JSONException e) { }

    return data;
  }


  public SessionTicket getContent() { return content; }

  public void setExpireTime(long expTime) {this.expireTime = expTime;}
  public void setContent(SessionTicket content) { this.content = content; }
  public void setResults(ServerConfig[] results) { this.results = results; }

  public ServerConfig[] getResults() { return this.results; }
  public long getExpireTime() { return this.expireTime; }

  public JSONObject toJson() {
    JSONObject data = new JSONObject();
    try {
      data.put("rc", responseCode);
      data.put("ae", expireTime);
      if(content != null) {
        data.put("ct", content.toJson());
      }
      // Null entries are skipped, so an array of one config and one null is written with a single
      // element. Null or empty results leave out "r" entirely.
      if(results != null && results.length > 0) {
        JSONArray arr = new JSONArray();
        for( ServerConfig cfg : results ) {
          if(cfg != null) {
            arr.put(cfg.toJson());
          }
        }
        data.put("r", arr);
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return data;
  }

  @Override
  public String toString() {
    return this.toJson().toString();
  }


}
