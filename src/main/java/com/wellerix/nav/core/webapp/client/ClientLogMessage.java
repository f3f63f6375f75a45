package com.wellerix.nav.core.webapp.client;

/**
 * A log message sent by the web UI: its level and text.
 */
public class ClientLogMessage {
  private ClientLogLevel level;
  private String message;

  public ClientLogLevel getLevel() {
    return level;
  }

  public void setLevel(ClientLogLevel level) {
    this.level = level;
  }

  public String getMessage() {
    return message;
  }

  public void setMessage(String message) {
    this.message = message;
  }
}
