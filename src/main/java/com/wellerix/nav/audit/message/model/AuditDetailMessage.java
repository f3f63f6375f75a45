package com.wellerix.nav.audit.message.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Throwables;

import java.io.IOException;

/**
 * Abstract class representing detailed audit message information.
 */
public abstract class AuditDetailMessage {
  /**
   * This mapper has default settings and writes every property, nulls included.
   */
  static final ObjectMapper MAPPER_ALL_INCLUSIVE = new ObjectMapper();
  static final ObjectMapper MAPPER = new ObjectMapper();

  static {
    MAPPER.setSerializationInclusion(JsonInclude.Include.NON_NULL);
    MAPPER.setSerializationInclusion(JsonInclude.Include.NON_DEFAULT);
  }

  /**
   * Serializes an object to a JSON string, either including or leaving out null and
   * default-valued properties.
   *
   * @param serializeNulls Whether nulls be serialized or not
   */
  protected static String getObjectAsJSON(Object object, boolean serializeNulls) {
    String result = null;
    try {
      // With serializeNulls false, the second mapper's inclusion settings drop properties. A null
      // object is written as the text "null".
      result = serializeNulls ? MAPPER_ALL_INCLUSIVE.writeValueAsString(object) :
          MAPPER.writeValueAsString(object);
    } catch (IOException ioe) {
      // Serialization failures are rethrown as unchecked exceptions.
      Throwables.propagate(ioe);
    }
    return result;
  }
}
