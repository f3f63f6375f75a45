/*
 * Holds the changes made to an entity for an audit record: the new name and description, added and
 * removed tags, and added, removed and modified plain and namespaced custom properties. Callers
 * fill it through the constructors or setters, and EntityAuditUtil sets the three custom-property
 * maps. AuditMessage then serializes it into additionalInfo, leaving out any null fields.
 */
package com.wellerix.nav.audit.message.model;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.google.common.annotations.VisibleForTesting;

import java.util.Map;
import java.util.Set;

/**
 * Used for representing difference (changes) between previous state of two entities and their updated state.
 * Details includes:
 * 1. Name (if changed)
 * 2. Description (if changed)
 * 3. New and removed Tags (if added/removed)
 * 4. New, modified and removed Annotations (if added/modified/removed)
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class EntityAuditMessage extends AuditDetailMessage {
  // The following represent the set of changes that need to be audited
  private String newName;
  private String newDescription;
  private Set<String> newTags;
  private Set<String> removedTags;
  private Map<String, String> newProperties;
  private Map<String, String> removedProperties;
  private Map<String, String> modifiedProperties;
  /**
   * Keyed by namespace, then by property name within it, for example {"ns": {"p": 1}}.
   */
  private Map<String, Map<String, Object>> newCustomProperties;
  private Map<String, Map<String, Object>> removedCustomProperties;
  /**
   * For each changed property this holds only the new value, as EntityAuditUtil builds it.
   */
  private Map<String, Map<String, Object>> modifiedCustomProperties;

  /**
   * Leaves every field null, so an unfilled message serializes as an empty object.
   */
  public EntityAuditMessage() {
  }

  public EntityAuditMessage(String newName,
      String newDescription,
      Set<String> newTags,
      Map<String, String> newProperties) {
    this.newName = newName;
    this.newDescription = newDescription;
    // Collections are stored by reference, so later changes the caller makes to them show up in
    // the serialized output.
    this.newTags = newTags;
    this.newProperties = newProperties;
  }

  /**
   * The removed and modified maps stay null until their setters are called.
   */
  public EntityAuditMessage(String newName,
      String newDescription,
      Set<String> newTags,
      Map<String, String> newProperties,
      Map<String, Map<String, Object>> newCustomProperties) {
    this(newName, newDescription, newTags, newProperties);
    this.newCustomProperties = newCustomProperties;
  }

  public void setNewName(String newName) {
    this.newName = newName;
  }

  public void setNewDescription(String newDescription) {
    this.newDescription = newDescription;
  }

  public void setRemovedTags(Set<String> removedTags) {
    this.removedTags = removedTags;
  }

  public void setNewTags(Set<String> newTags) {
    this.newTags = newTags;
  }

  public void setRemovedProperties(Map<String, String> removedProperties) {
    this.removedProperties = removedProperties;
  }

  public void setModifiedProperties(Map<String, String> modifiedProperties) {
    this.modifiedProperties = modifiedProperties;
  }

  public void setNewProperties(Map<String, String> newProperties) {
    this.newProperties = newProperties;
  }

  public void setRemovedCustomProperties(Map<String, Map<String, Object>> removedCustomProperties) {
    this.removedCustomProperties = removedCustomProperties;
  }

  public void setNewCustomProperties(Map<String, Map<String, Object>> newCustomProperties) {
    this.newCustomProperties = newCustomProperties;
  }

  public void setModifiedCustomProperties(Map<String, Map<String, Object>> modifiedCustomProperties) {
    this.modifiedCustomProperties = modifiedCustomProperties;
  }

  /**
   * The custom-property maps are the only fields with getters. Jackson reads the others through
   * field access.
   */
  @VisibleForTesting
  public Map<String, Map<String, Object>> getNewCustomProperties() {
    return newCustomProperties;
  }

  @VisibleForTesting
  public Map<String, Map<String, Object>> getRemovedCustomProperties() {
    return removedCustomProperties;
  }

  @VisibleForTesting
  public Map<String, Map<String, Object>> getModifiedCustomProperties() {
    return modifiedCustomProperties;
  }
}
