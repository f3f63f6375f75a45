/*
 * Describes updates to an entity's name, description, tags, plain properties and namespaced custom
 * properties, and renders them as generated code that calls policyContext. That code always ends
 * with updateEntity. isCodePresent tells whether any of these values is an expression rather than
 * a literal. calculateSelfDiff and calculateDiff report which fields to record for a new version.
 * A changed field is stored whole with its new value, not element by element.
 */
package com.wellerix.nav.policy.model.actions;

import com.wellerix.nav.policy.impl.PolicyListener;
import com.google.common.base.Objects;

import io.swagger.annotations.ApiModel;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * This class provides support for updating different metadata properties for
 * any entity.
 */

@ApiModel(description = "Updates different updatable properties for the entity. "
    + "The value itself could be a literal or a valid Java Expression. This is "
    + "abstracted in UpdateValue.")
public class UpdateEntityAction extends PolicyAction {
  /**
   * May hold a literal or an expression, like the description below.
   */
  private UpdateValue name;
  private UpdateValue description;
  /**
   * Property key to value; keys are always emitted as literals, while values may be expressions.
   */
  private Map<String, UpdateValue> properties;
  /**
   * Namespace, then key, then value; namespaces and keys are emitted as literals.
   */
  private Map<String, Map<String, UpdateValue>> customProperties;
  /**
   * Tags are plain strings and are always emitted as quoted literals.
   */
  private Set<String> tags;

  public UpdateEntityAction() {
  }

  public UpdateEntityAction(String message, String queue) {
  }

  public UpdateValue getName() {
    return name;
  }

  public void setName(UpdateValue name) {
    this.name = name;
  }

  public UpdateValue getDescription() {
    return description;
  }

  public void setDescription(UpdateValue description) {
    this.description = description;
  }

  public Map<String, UpdateValue> getProperties() {
    return properties;
  }

  public void setProperties(Map<String, UpdateValue> properties) {
    this.properties = properties;
  }

  public Map<String, Map<String, UpdateValue>> getCustomProperties() {
    return customProperties;
  }

  public void setCustomProperties(
      Map<String, Map<String, UpdateValue>> customProperties) {
    this.customProperties = customProperties;
  }

  public Set<String> getTags() {
    return tags;
  }

  public void setTags(Set<String> tags) {
    this.tags = tags;
  }

  /**
   * Lines come in a fixed order: name, description, tags, properties, custom properties, then
   * updateEntity. For example, name literal "Sales" and tag "pii" give updateName(entity,
   * "Sales"), then addTag(entity, "pii"), then updateEntity(entity), each prefixed with
   * policyContext. and on its own line.
   */
  @Override
  public String generateActionsCode() {
    StringBuilder code = new StringBuilder();

    if (name != null) {
      code.append("policyContext.updateName(entity, " + name.getCode() + ");").append("\n");
    }
    if (description != null) {
      code.append("policyContext.updateDescription(entity, " + description.getCode() + ");").append("\n");
    }
    if (tags != null) {
      // Each tag is wrapped as a literal UpdateValue so it is quoted and escaped; lines follow the
      // set's iteration order.
      for (String tag : tags) {
        code.append("policyContext.addTag(entity, "
            + new UpdateValue(tag, false).getCode() + ");").append("\n");
      }
    }
    if (properties != null) {
      for (Map.Entry<String, UpdateValue> entry : properties.entrySet()) {
        code.append("policyContext.addProperty(entity, "
            + new UpdateValue(entry.getKey(), false).getCode() + ", "
            + entry.getValue().getCode() + ");").append("\n");
      }
    }
    if (customProperties != null) {
      for (Map.Entry<String,
          Map<String, UpdateValue>> byNamespace : customProperties.entrySet()) {
        for (Map.Entry<String, UpdateValue> entry : byNamespace.getValue()
            .entrySet()) {
          code.append("policyContext.addCustomProperty(entity, "
              + new UpdateValue(byNamespace.getKey(), false).getCode()
              + ", " + new UpdateValue(entry.getKey(), false).getCode() + ", "
              + entry.getValue().getCode() + ");").append("\n");
        }
      }
    }
    // Appended even when every field is null, so an empty action still produces this one line.
    code.append("policyContext.updateEntity(entity);").append("\n");

    return code.toString();
  }

  /**
   * Returns at the first expression found. Tags are not checked because they are only ever emitted
   * as literals.
   */
  @Override
  public boolean isCodePresent() {
    if ((name != null && name.isExpression())
        || (description != null && description.isExpression())) {
      return true;
    }

    if (properties != null) {
      for (UpdateValue property : properties.values()) {
        if (property.isExpression()) {
          return true;
        }
      }
    }

    if (customProperties != null) {
      for (Map<String, UpdateValue> map : customProperties.values()) {
        for (UpdateValue val : map.values()) {
          if (val.isExpression()) {
            return true;
          }
        }
      }
    }

    return false;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    if (!super.equals(o)) {
      return false;
    }

    UpdateEntityAction that = (UpdateEntityAction) o;

    // Guava's Objects.equal treats two nulls as equal.
    if (!Objects.equal(that.name, name)) {
      return false;
    }
    if (!Objects.equal(that.description, description)) {
      return false;
    }
    if (properties != null ? !properties.equals(that.properties)
        : that.properties != null) {
      return false;
    }
    if (customProperties != null ? !customProperties
        .equals(that.customProperties) : that.customProperties != null) {
      return false;
    }

    if (tags != null ? !tags.equals(that.tags) : that.tags != null) {
      return false;
    }

    return true;
  }

  /**
   * Combines the five fields in declaration order with multiplier 31; each null field contributes
   * 0.
   */
  @Override
  public int hashCode() {
    int result = 0;
    result = 31 * result + (name != null ? name.hashCode() : 0);
    result = 31 * result + (description != null ? description.hashCode() : 0);
    result = 31 * result + (properties != null ? properties.hashCode() : 0);
    result = 31 * result
        + (customProperties != null ? customProperties.hashCode() : 0);
    result = 31 * result + (tags != null ? tags.hashCode() : 0);
    return result;
  }

  /**
   * Throws UnsupportedOperationException on every call.
   */
  @Override
  public void execute(PolicyListener policyListener, Collection<String> entityIds) {
    throw new UnsupportedOperationException();
  }

  @Override
  protected Map<String, Object> calculateSelfDiff() {
    // Null fields and empty collections are both left out. Name and description are added whenever
    // they are non-null.
    Map<String,Object> diff = super.calculateSelfDiff();
    diff.put("type",getType());
    if(name!=null){
      diff.put("name",name);
    }
    if(description!=null){
      diff.put("description",description);
    }
    if(tags!=null && tags.size()!=0){
      diff.put("tags",tags);
    }
    if(properties!=null && properties.size()!=0){
      diff.put("properties",properties);
    }
    if(customProperties != null && customProperties.size()!=0){
      diff.put("customProperties",customProperties);
    }
    return diff;
  }

  @Override
  public Map<String, Object> calculateDiff(PolicyAction action) {

    if (action == null) {
      return calculateSelfDiff();
    }

    // The cast requires the other action to be an UpdateEntityAction; the base diff supplies the
    // type and any change to the enabled flag.
    UpdateEntityAction otherAction = (UpdateEntityAction)action;
    Map<String, Object> diff = super.calculateDiff(otherAction);

    diff.put("type",getType());

    // Records the new name when exactly one side is null or both differ; the recorded value may be
    // null.
    if((name == null && otherAction.getName() != null) ||
        (name != null && otherAction.getName() == null) ||
        (name != null && !name.equals(otherAction.getName())) ){
      diff.put("name",otherAction.getName());
    }
    if((description == null && otherAction.getDescription() != null) ||
        (description != null && otherAction.getDescription() == null) ||
        (description != null && !description.equals(otherAction.getDescription()))){
      diff.put("description",otherAction.getDescription());
    }
    // A null on one side only records the new tag set as it stands, which may be null.
    if((tags != null && otherAction.getTags() == null) ||
        (tags == null && otherAction.getTags() != null)) {
      diff.put("tags", otherAction.getTags());
    }
    // Because both are sets, equal size plus every old tag being found in the new set means they
    // are equal. For example, {"a","b"} against {"a","c"} fails on "b" and records {"a","c"}.
    if (tags != null && otherAction.getTags() != null) {
      if (tags.size() == otherAction.getTags().size()) {
        for (String tag :tags) {
          Boolean match = false;
          for (String otherTag :otherAction.getTags()) {
            if (StringUtils.equals(tag,otherTag)) {
              match = true;
              break;
            }
          }
          if (!match) {
            diff.put("tags",otherAction.getTags());
            break;
          }
        }
      } else {
        diff.put("tags",otherAction.getTags());
      }

    }
    if((properties != null && otherAction.getProperties() == null) ||
        (properties == null && otherAction.getProperties() != null)) {
      diff.put("properties", otherAction.getProperties());
    }
    if (properties != null && otherAction.getProperties() != null) {
      // With equal sizes, each old key must exist in the new map with an equal value. For example,
      // owner "a" changed to owner "b" records the whole new map.
      if (properties.size() == otherAction.getProperties().size()) {
        Map<String, UpdateValue> otherProperties = otherAction.getProperties();
        for (Map.Entry<String, UpdateValue> property : properties.entrySet()) {
          if (!otherProperties.containsKey(property.getKey())) {
            diff.put("properties", otherProperties);
            break;
          } else {
            UpdateValue updatedValue = otherProperties.get(property.getKey());
            if (!updatedValue.equals(property.getValue())) {
              diff.put("properties",otherProperties);
              break;
            }
          }
        }
      } else {
        diff.put("properties",otherAction.getProperties());
      }

    }
    if((customProperties != null && otherAction.getCustomProperties() == null) ||
        (customProperties == null && otherAction.getCustomProperties() != null)) {
      diff.put("customProperties", otherAction.getCustomProperties());
    }
    if (customProperties != null && otherAction.getCustomProperties() != null) {
      // A different namespace count marks the maps as different from the start. The walk still
      // runs, but it stops after the first namespace.
      boolean isDifferent =
          customProperties.size() != otherAction.getCustomProperties().size();
      // Walks the old namespaces and their keys. A different count of namespaces or keys, a
      // namespace or key missing from the new map, or a different value, stops the walk and
      // records the whole new map.
      for (Map.Entry<String, Map<String, UpdateValue>> ns : customProperties.entrySet()) {
        Map<String, UpdateValue> otherMap =
            otherAction.getCustomProperties().get(ns.getKey());
        if (otherMap == null || otherMap.size() != ns.getValue().size()) {
          isDifferent = true;
          break;
        }

        for (Map.Entry<String, UpdateValue> property : ns.getValue().entrySet()) {
          if (!otherMap.containsKey(property.getKey())) {
            isDifferent = true;
            break;
          }

          UpdateValue updatedValue = otherMap.get(property.getKey());
          if (!updatedValue.equals(property.getValue())) {
            isDifferent = true;
            break;
          }
        }
        // The inner break only leaves the key loop, so this break is needed to stop scanning the
        // remaining namespaces.
        if (isDifferent) {
          break;
        }
      }
      if (isDifferent) {
        diff.put("customProperties",otherAction.getCustomProperties());
      }
    }

    return diff;
  }
}
