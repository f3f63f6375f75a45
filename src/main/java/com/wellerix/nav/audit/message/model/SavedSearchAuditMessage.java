package com.wellerix.nav.audit.message.model;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;

/**
 * Used for representing message of Audit Events of type SavedSearch. Includes change
 * information as a JSON string.
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class SavedSearchAuditMessage extends AuditDetailMessage {
  private final String name;
  private final String changes;

  /**
   * Creates a message without change information.
   * @param name This name associated with the message
   */
  public SavedSearchAuditMessage(String name) {
    this.name = name;
    // A null changes value is left out of the JSON by the NON_NULL inclusion.
    this.changes = null;
  }

  /**
   * changes holds JSON text, so it is written as a string nested inside the escaped
   * additionalInfo.
   */
  public SavedSearchAuditMessage(Object changes, String name,
      boolean serializeNulls) {
    this.name = name;
    this.changes = getObjectAsJSON(changes, serializeNulls);
  }
}
