/*
 * Holds a list of X.509 certificates and converts it to and from JSON with Jackson. Each direction
 * registers its own project codec for the certificate type. The inherited response code travels
 * alongside through its getter and setter.
 */
package com.zaldarel.core.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.zaldarel.serialization.CertificateDeserializer;
import com.zaldarel.serialization.CertificateSerializer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.cert.X509Certificate;
import java.util.LinkedList;
import java.util.List;

public class CertChain extends BaseRecord {

  /**
   * Serialized under the key "certificates". It starts empty, so a new chain, or one read from
   * JSON without that key, has a list rather than null.
   */
  @JsonProperty
  private List<X509Certificate> certificates = new LinkedList<>();


  public CertChain(){
  }

  /**
   * Builds a fresh mapper that knows how to read certificates. When the JSON cannot be read or
   * mapped, it prints the stack trace and returns null.
   */
  public static CertChain fromJson(String json) {

    CertChain chain = null;
    ObjectMapper mapper = new ObjectMapper();
    SimpleModule module = new SimpleModule();
    module.addDeserializer(X509Certificate.class, new CertificateDeserializer());

    mapper.registerModule(module);
    ByteArrayInputStream jsonInputStream = new ByteArrayInputStream(json.getBytes());
    try {
      chain = mapper.readValue(jsonInputStream, CertChain.class);
    } catch (IOException e) {
      e.printStackTrace();
    }
    return chain;
  }

  /**
   * Gives the JSON form that fromJson reads back, or null after printing the stack trace if
   * Jackson cannot write it.
   */
  @Override
  public String toString() {
    String jsonString = null;
    ObjectMapper mapper = new ObjectMapper();
    SimpleModule module = new SimpleModule();
    module.addSerializer(X509Certificate.class, new CertificateSerializer());
    mapper.registerModule(module);
    try {
      jsonString = mapper.writeValueAsString(this);

    } catch (JsonProcessingException e) {
      e.printStackTrace();
    }
    return jsonString;
  }
}
