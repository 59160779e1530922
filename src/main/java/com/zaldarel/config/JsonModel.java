/*
 * Gives subclasses a toString that renders the object as JSON with Jackson, using a custom
 * serializer for PublicKey fields and the NON_DEFAULT inclusion rule to leave out default-valued
 * properties.
 */
package com.zaldarel.config;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.zaldarel.serialization.PublicKeySerializer;

import java.security.PublicKey;

@JsonInclude(JsonInclude.Include.NON_DEFAULT)
public class JsonModel {
    @Override
    public String toString() {
        ObjectMapper objectMapper = new ObjectMapper();

        SimpleModule module = new SimpleModule();
        module.addSerializer(PublicKey.class, new PublicKeySerializer());
        objectMapper.registerModule(module);


        String ret = null;
        try {
            // On a serialization error the trace is printed and toString returns null.
            ret = objectMapper.writeValueAsString(this);
        } catch (JsonProcessingException ex){
            ex.printStackTrace();
        }

        return ret;
    }
}
