/*
 * Builds a policy notification from an entity's identity and a text, and writes it as JSON with
 * one shared Jackson mapper.
 */
package com.wellerix.nav.policy.model;

import com.wellerix.nav.core.model.EntityInterface;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * The notification a policy sends to a JMS queue about an entity, as JSON:
 * {"entityId": "...", "message": "..."}.
 */
public class PolicyJmsMessage {
  /**
   * An ObjectMapper can be shared across threads once configured, so one static instance serves
   * every message.
   */
  private static final ObjectMapper MAPPER = new ObjectMapper();

  @JsonProperty
  private final String entityId;
  @JsonProperty
  private final String message;

  public PolicyJmsMessage(EntityInterface entity, String message) {
    this.entityId = entity.getIdentity();
    this.message = message;
  }

  public String serialize() {
    try {
      return MAPPER.writeValueAsString(this);
    } catch (JsonProcessingException e) {
      // The checked failure is rethrown unchecked, so callers of serialize need no exception
      // handling.
      throw new IllegalStateException("Unable to serialize the policy message.", e);
    }
  }
}
