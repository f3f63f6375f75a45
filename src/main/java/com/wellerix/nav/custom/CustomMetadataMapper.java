package com.wellerix.nav.custom;

import com.fasterxml.jackson.core.JsonParser;

import java.io.IOException;

/**
 * Each call consumes one JSON value from the parser and maps it.
 */
public interface CustomMetadataMapper<T> {

  /**
   * Reads one value from the given parser.
   * @param jp JsonParser
   */
  T readValue(JsonParser jp) throws IOException;
}
