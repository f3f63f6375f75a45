package com.wellerix.nav.audit.message.model;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.Collection;

/**
 * Used for representing audit message of Audit Events of type Authorization.
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class AuthorizationAuditMessage extends AuditDetailMessage {
  // dn of group, used by both authorization operations
  private final String groupDn;
  // For updating a user-to-group mapping: search term
  private final String searchTerm;

  // For updating a group-to-roles mapping
  private final String groupName;
  private final Collection<String> roles;

  /**
   * Use this for a user-to-group mapping update. groupName and roles stay null, so they are left
   * out of the JSON.
   */
  public AuthorizationAuditMessage(String groupDn, String searchTerm) {
    this.groupDn = groupDn;
    this.searchTerm = searchTerm;
    this.groupName = null;
    this.roles = null;
  }

  /**
   * Use this for a group-to-roles mapping update. searchTerm stays null, so it is left out of the
   * JSON.
   */
  public AuthorizationAuditMessage(String groupDn, String groupName, Collection<String> roles) {
    this.groupDn = groupDn;
    this.searchTerm = null;
    this.groupName = groupName;
    this.roles = roles;
  }
}
