/*
 * Holds a list of items, four integer counters and the inherited response code. It converts itself
 * to and from JSON with Jackson using default bean mapping and no custom serializers.
 */
package com.zaldarel.core.model;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.List;

public class RecordList extends BaseRecord {

  /**
   * Typed as Object, so Jackson reads each item as whatever its JSON shape gives, such as a map,
   * list, string or number.
   */
  private List<Object> items = null;

  private int total = 0;

  private int count = 0;

  private int offset = 0;

  private int limit = 0;

  /**
   * When the text cannot be read or mapped, it prints the stack trace and returns null instead of
   * throwing.
   */
  public static RecordList fromJson(String json) {
    RecordList records = null;

    ObjectMapper mapper = new ObjectMapper();
    mapper.registerModule(new SimpleModule());

    ByteArrayInputStream jsonInputStream = new ByteArrayInputStream(json.getBytes());
    try {
      records = mapper.readValue(jsonInputStream, RecordList.class);
    } catch (IOException e) {
      e.printStackTrace();
    }

    return records;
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
