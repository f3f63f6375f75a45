/*
 * Log levels a client can report, each read from JSON through ClientLogLevelDeserializer.
 */
package com.wellerix.nav.core.webapp.client;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(using = ClientLogLevelDeserializer.class)
public enum ClientLogLevel {
  ERROR,
  WARN,
  INFO,
  DEBUG
}
