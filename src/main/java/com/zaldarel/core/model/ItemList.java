/*
 * Wraps a list of server locations with the inherited response code and converts it to and from
 * JSON through Jackson's default bean mapping.
 */
package com.zaldarel.core.model;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.zaldarel.config.ServerLocation;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.List;

public class ItemList extends BaseRecord {

  private List<ServerLocation> payloads = null;


  /**
   * The registered SimpleModule is empty, so no custom serializers apply. On any read or mapping
   * error, it prints the stack trace and returns null.
   */
  public static ItemList fromJson(String json) {
    ItemList locations = null;

    ObjectMapper mapper = new ObjectMapper();
    mapper.registerModule(new SimpleModule());

    ByteArrayInputStream jsonInputStream = new ByteArrayInputStream(json.getBytes());

    try {
      locations = mapper.readValue(jsonInputStream, ItemList.class);
    } catch (IOException e) {
      e.printStackTrace();
    }
    return locations;
  }

  /**
   * Returns the JSON text, or null after printing the stack trace if Jackson cannot write this
   * object.
   */
  @Override
  public String toString() {
    String jsonString = null;
    ObjectMapper mapper = new ObjectMapper();
    mapper.registerModule(new SimpleModule());
    try {
      jsonString = mapper.writeValueAsString(this);
    } catch (JsonProcessingException e) {
      e.printStackTrace();
    }
    return jsonString;
  }
}
