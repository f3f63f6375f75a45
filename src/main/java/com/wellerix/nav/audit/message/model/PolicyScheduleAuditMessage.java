package com.wellerix.nav.audit.message.model;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;

/**
 * Used for representing policy schedule message of Audit Events of type Policy. Includes change
 * information as a JSON string.
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class PolicyScheduleAuditMessage extends AuditDetailMessage {
  /**
   * As an int, policyID is always written, even when it is 0. NON_NULL only drops null values.
   */
  private final int policyID;
  private final String changes;

  /**
   * Creates a message without change information.
   * @param policyID ID of policy
   */
  public PolicyScheduleAuditMessage(int policyID) {
    this.policyID = policyID;
    this.changes = null;
  }

  /**
   * changes holds JSON text, so it is written as a string nested inside the escaped
   * additionalInfo.
   */
  public PolicyScheduleAuditMessage(int policyID, Object changes, boolean serializeNulls) {
    this.policyID = policyID;
    this.changes = getObjectAsJSON(changes, serializeNulls);
  }
}
