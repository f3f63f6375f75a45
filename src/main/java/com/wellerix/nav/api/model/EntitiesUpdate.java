/*
 * Holds the fields of an entity update in an inner Entity: every getter and setter reads or writes
 * that Entity, so JSON name, description, tags and properties land on it directly, with type and
 * source type left null.
 */
package com.wellerix.nav.api.model;

import com.wellerix.nav.core.model.Entity;
import com.wellerix.nav.core.model.EntityType;
import com.wellerix.nav.core.model.SourceType;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;
import java.util.Set;

import javax.validation.Valid;

public class EntitiesUpdate {

  public EntitiesUpdate() {
    // Built in the constructor so the field is never null before a setter runs; every accessor
    // below dereferences it.
    this.updatedEntity = new Entity() {
          @Override
          public EntityType getType() {
            return null;
          }

          public SourceType getSourceType() {
            return null;
          }

        } ;

  }

  /**
   * Cascades bean validation into the wrapped entity's own constraints.
   */
  @Valid
  private Entity updatedEntity;

  @JsonProperty
  public String getName() {
    return updatedEntity.getName();
  }

  public void setName(String name) {
    updatedEntity.setName(name);
  }

  @JsonProperty
  public String getDescription() {
    return updatedEntity.getDescription();
  }

  public void setDescription(String description) {
    updatedEntity.setDescription(description);
  }

  @JsonProperty
  public Set<String> getTags() {
    return updatedEntity.getTags();
  }

  public void setTags(Set<String> tags) {
    updatedEntity.setTags(tags);
  }

  @JsonProperty
  public Map<String,String> getProperties() {
    return updatedEntity.getProperties();
  }

  public void setProperties(Map<String,String> properties) {
    updatedEntity.setProperties(properties);
  }

}
