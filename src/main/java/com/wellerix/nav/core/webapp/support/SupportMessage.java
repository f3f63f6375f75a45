package com.wellerix.nav.core.webapp.support;

import java.util.UUID;

import org.joda.time.Instant;

/**
 * An encapsulation of all the information that comprises a support message.
 * This class essentially just forms a data package for use in transmitting
 * a support message bundle from the client to the server.
 */
public class SupportMessage {
  /**
   * Set once per instance at construction, so every message gets its own id and creation time,
   * whatever the constructor arguments.
   */
  private final UUID uuid = UUID.randomUUID();
  private final Instant instant = Instant.now();
  private final String from;
  private final String emailAddress;
  private final String subject;
  private final String body;
  private final boolean includeServerLogs;

  public SupportMessage(String from, String emailAddress, String subject,
      String body, boolean includeServerLogs) {
    this.from = from;
    this.emailAddress = emailAddress;
    this.subject = subject;
    this.body = body;
    this.includeServerLogs = includeServerLogs;
  }

  public UUID getUuid() {
    return uuid;
  }

  public Instant getInstant() {
    return instant;
  }

  public String getFrom() {
    return from;
  }

  public String getEmailAddress() {
    return emailAddress;
  }

  public String getSubject() {
    return subject;
  }

  public String getBody() {
    return body;
  }

  public boolean includeServerLogs() {
    return includeServerLogs;
  }
}
