/*
 * Turns a JSON value into a ClientLogLevel by matching its text exactly against the constant
 * names.
 */
package com.wellerix.nav.core.webapp.client;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;

final class ClientLogLevelDeserializer extends JsonDeserializer<ClientLogLevel> {

  @Override
  public ClientLogLevel deserialize(JsonParser jp, DeserializationContext ctxt)
      throws IOException, JsonProcessingException {
    // valueOf is case-sensitive, so "warn" throws IllegalArgumentException, and a null text value
    // throws NullPointerException.
    return ClientLogLevel.valueOf(jp.getValueAsString());
  }
}
