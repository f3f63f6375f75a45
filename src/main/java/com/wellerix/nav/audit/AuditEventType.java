/*
 * Names the kinds of audit event, each paired with a display string. toString returns that string,
 * and AuditMessage stores it as the operation field of its JSON output.
 */
package com.wellerix.nav.audit;

import com.fasterxml.jackson.annotation.JsonCreator;

import org.codehaus.jackson.annotate.JsonValue;

public enum AuditEventType {
  POLICY("policy"),
  AUDIT("auditReport"),
  SEARCH("search"),
  SAVED_SEARCH("savedSearch"),
  AUTHORIZATION("authorization"),
  AUTHENTICATION("authentication"),
  METADATA("metadata"),
  ACTION("action");

  private String displayName;

  @JsonCreator
  AuditEventType(String displayName) {
    this.displayName = displayName;
  }

  @JsonValue
  @Override
  public String toString() {
    return this.displayName;
  }
}
