/*
 * Builds one audit record and renders it as JSON for the audit log. A constructor captures the
 * event type's display text, the current user from the Spring security context, the current time
 * and the client address. toJSON then serializes the optional detail message on its own and embeds
 * that text as additionalInfo. Only after that does it serialize the record itself, using a shared
 * mapper that reads private fields.
 */
package com.wellerix.nav.audit;

import com.wellerix.nav.audit.message.model.AuditDetailMessage;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.google.common.base.Throwables;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

import org.apache.cxf.message.Message;
import org.apache.log4j.Logger;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.User;

/**
 * Custom audit message that is written to the log4j audit log as JSON.
 */
// Rank the output JSON fields here
@JsonPropertyOrder(
    {"username", "impersonator", "ipAddress", "operation", "eventTime", "subOperation", "id",
     "additionalInfo"})
// Exclude null fields from the JSON representation
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public final class AuditMessage {

  private final String operation;
  private final String subOperation;
  private final String entityId;
  private final String name;
  private String ipAddress;
  private final String impersonator;
  private final String eventTime;
  private final String allowed;
  private String username;
  @JsonIgnore
  private final AuditDetailMessage auditDetailMessage;
  private String additionalInfo;
  private static final Logger LOG = Logger.getLogger(AuditMessage.class.getName());
  static final ObjectMapper MAPPER = new ObjectMapper();

  static {
    // Field visibility ANY lets the mapper serialize private fields directly, both here and in the
    // detail classes, none of which declares getters.
    MAPPER.setVisibilityChecker(MAPPER.getSerializationConfig().getDefaultVisibilityChecker()
        .withFieldVisibility(JsonAutoDetect.Visibility.ANY));
    MAPPER.configure(SerializationFeature.WRITE_EMPTY_JSON_ARRAYS, false);
    // With FAIL_ON_EMPTY_BEANS off, a detail object with no visible properties serializes as an
    // empty object instead of throwing.
    MAPPER.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
  }

  public AuditMessage(AuditEventType auditEventType,
                      String subOperation, String entityId,
                      String name, String ipAddress,
                      AuditDetailMessage auditDetailMessage, String allowed) {
    this.operation = auditEventType.toString();
    this.subOperation = subOperation;
    this.entityId = entityId;
    this.name = name;
    this.auditDetailMessage = auditDetailMessage;
    Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
    // With no authentication in the context the user is "anonymous". Otherwise the principal must
    // be a Spring User, or the cast throws ClassCastException.
    this.username = authentication == null ? "anonymous" :
        ((User) authentication.getPrincipal()).getUsername();
    // An empty string rather than null, so the impersonator field still appears in the JSON under
    // the non-null inclusion rule.
    this.impersonator = "";
    // Epoch milliseconds written as a decimal string.
    this.eventTime = String.valueOf(System.currentTimeMillis());
    this.ipAddress = ipAddress;
    this.allowed = allowed;
  }

  public AuditMessage(AuditEventType auditEventType,
                      String subOperation, String entityId,
                      String name, Message cxfMessage,
                      AuditDetailMessage auditDetailMessage) {
    // The address comes from the servlet request that CXF stores under "HTTP.REQUEST". Without a
    // message it is "none", and allowed is always "true" on this path.
    this(auditEventType, subOperation, entityId, name,
      cxfMessage != null ?
        ((HttpServletRequest) cxfMessage.get("HTTP.REQUEST")).getRemoteAddr() : "none",
      auditDetailMessage, "true");
  }

  public void setIpAddress(String ipAddress) {
    this.ipAddress = ipAddress;
  }

  public void setUsername(String username) {
    this.username = username;
  }

  /**
   * Returns the JSON representation of this message. The detail message is serialized
   * separately and embedded as a JSON string in the additionalInfo field.
   */
  public String toJSON() {
    String result = null;
    try {
      // This step must come before serializing the record, because additionalInfo is read from the
      // field while the detail object itself is excluded. A null detail gives "", and any other
      // detail gives its JSON, which then appears escaped as a string value.
      this.additionalInfo = this.auditDetailMessage == null ? "" :
          MAPPER.writeValueAsString(this.auditDetailMessage);
      result = MAPPER.writeValueAsString(this);
    } catch (IOException ioe) {
      LOG.error(ioe.getMessage());
      // propagate rethrows the IOException wrapped in a RuntimeException, so a failure never
      // reaches the null return.
      Throwables.propagate(ioe);
    }
    return result;
  }
}
