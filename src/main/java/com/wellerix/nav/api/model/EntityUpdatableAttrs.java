/*
 * Request body holding the user-editable attributes of an entity. Name, description, tags,
 * properties and custom properties are not kept as fields. Every getter and setter for them passes
 * straight through to the wrapped updatedEntity, which is the single store for those values.
 * Package name and class name are the exception: they are held in plain fields and read from the
 * JSON keys package and class. Subclasses share updatedEntity and add their own attributes to it.
 */
package com.wellerix.nav.api.model;

import com.wellerix.nav.core.model.Entity;
import com.wellerix.nav.core.model.EntityType;
import com.wellerix.nav.core.model.EntityUpdatableInterface;
import com.wellerix.nav.core.model.SourceType;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Map;
import java.util.Set;

import javax.validation.Valid;

@ApiModel(description = "Fields that can be modified by a user.")
public class EntityUpdatableAttrs implements EntityUpdatableInterface {
  //Entity references the entity being updated
  @Valid
  protected Entity updatedEntity = new Entity() {

    @Override
    public EntityType getType() {
      return null;
    }

    @Override
    public SourceType getSourceType() {
      return null;
    }
  };

  //Metadata (custom property) model class
  private String packageName;
  private String className;

  @ApiModelProperty(value = "Display name for an entity that can be overridden by user.")
  @JsonProperty
  public String getName() {
    return updatedEntity.getName();
  }

  /**
   * Writes through to updatedEntity; a subclass reading the name gets the same value, because no
   * copy is kept here.
   */
  public void setName(String name) {
    updatedEntity.setName(name);
  }

  @ApiModelProperty(value = "Description for an entity.", notes = "It can have atmost 500 "
      + "characters.")
  @JsonProperty
  public String getDescription() {
    return updatedEntity.getDescription();
  }

  public void setDescription(String description) {
    updatedEntity.setDescription(description);
  }

  @ApiModelProperty(value = "Tags that can be applied on entity.", notes = "A tag can contain "
      + "at most 50 characters and is allowed to have letters, numbers, _ or -.")
  @JsonProperty
  public Set<String> getTags() {
    return updatedEntity.getTags();
  }

  public void setTags(Set<String> tags) {
    updatedEntity.setTags(tags);
  }

  @ApiModelProperty(value = "User defined key value pairs that can be applied on entity.",
      notes = "Key can have at most 50 characters and value can have at most 500 characters.")
  @JsonProperty
  public Map<String, String> getProperties() {
    return updatedEntity.getProperties();
  }

  /**
   * Replaces the properties on updatedEntity with the given map; whether a null map clears them is
   * decided by Entity.
   */
  public void setProperties(Map<String, String> properties) {
    updatedEntity.setProperties(properties);
  }

  @ApiModelProperty(value = "Custom property values applied on the entity")
  public Map<String, Map<String, Object>> getCustomProperties() {
    return updatedEntity.getCustomProperties();
  }

  public void setCustomProperties(Map<String, Map<String, Object>> customProperties) {
    updatedEntity.setCustomProperties(customProperties);
  }

  @MinimumVersion(9)
  @ApiModelProperty(value = "Metadata model class package name. Must be specified together with "
      + "class name. Required if custom properties are specified for pre-registering entities or "
      + "updating pre-registered entities that have not been extracted", required = false)
  public String getPackageName() {
    return packageName;
  }

  /**
   * The JSON key is package, which cannot be used as a Java identifier, so the value is kept under
   * packageName.
   */
  @JsonProperty("package")
  public void setPackageName(String packageName) {
    this.packageName = packageName;
  }

  @MinimumVersion(9)
  @ApiModelProperty(value = "Metadata model class. Must be specified together with package name. "
      + "Required if custom properties are specified for pre-registering entities or updating "
      + "pre-registered entities that have not been extracted", required = false)
  public String getClassName() {
    return className;
  }

  /**
   * The JSON key is class, which is reserved in Java, so the value is kept under className.
   */
  @JsonProperty("class")
  public void setClassName(String className) {
    this.className = className;
  }
}
