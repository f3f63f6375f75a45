// Replacement for the maker's cluster manager REST API client library, which cannot be had:
// the JSON mapper of the API beans; properties it does not know are ignored.
package com.wellerix.api;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

public class ApiObjectMapper extends ObjectMapper {

  public ApiObjectMapper() {
    configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
  }
}
