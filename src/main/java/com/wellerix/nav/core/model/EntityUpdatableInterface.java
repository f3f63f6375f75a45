/*
 * Declares, as getter and setter pairs, the name, description, tags, plain properties and nested
 * custom properties of an entity, the attributes this interface opens to change.
 */
package com.wellerix.nav.core.model;

import java.util.Map;
import java.util.Set;

/**
 * The attributes of an entity that users and policies may change.
 */
public interface EntityUpdatableInterface {

  String getName();

  void setName(String name);

  String getDescription();

  void setDescription(String description);

  Set<String> getTags();

  void setTags(Set<String> tags);

  Map<String, String> getProperties();

  void setProperties(Map<String, String> properties);

  Map<String, Map<String, Object>> getCustomProperties();

  void setCustomProperties(Map<String, Map<String, Object>> customProperties);
}
