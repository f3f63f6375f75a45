/*
 * Defines the fields shared by every navigator policy, the JSON type tag that selects a subclass,
 * and the diff logic that subclasses extend. calculateSelfDiff describes a policy on its own.
 * calculateDiff lists only the fields whose values differ in the other policy, taking the other
 * policy's values. Subclasses call the base version first and then add their own keys. Equality
 * and hashing rest on id alone.
 */
package com.wellerix.nav.policy.model;

import com.wellerix.nav.utils.ModelRegistry;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.google.common.collect.Maps;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.joda.time.Instant;

/**
 * The root class of this hierarchy that defines a navigator policy to be run. Each policy
 * MUST have an equivalent Drools rule file that can be run to apply this policy. A policy
 * can contain basic metadata about the policy (like name, description, etc) and then
 * either contain direct Drools rule source (drl) or it can contain details of the policy
 * that is used to create the drl string.
 */
@JsonTypeInfo(
  use = JsonTypeInfo.Id.NAME,
  include = JsonTypeInfo.As.PROPERTY,
  property = "type"
)
@JsonSubTypes({ 
  // The names here equal each class's simple name, which is also what getType returns, so a
  // serialized type tag and getType agree.
  @JsonSubTypes.Type(value = ActionsPolicy.class, name = "ActionsPolicy"), 
  @JsonSubTypes.Type(value = DrlPolicy.class, name = "DrlPolicy")
})
@ApiModel(description = "Model representing a Navigator policy.")
public abstract class Policy {

  @ApiModelProperty("Identity of the policy.")
  private int id;

  @ApiModelProperty("Name of the policy.")
  private String name;

  @ApiModelProperty("Description of the policy.")
  private String description;

  @ApiModelProperty("Search query associated with policy")
  private String query;

  private String status;

  @ApiModelProperty("Name of the user who created this policy.")
  private String createdBy;

  @ApiModelProperty("Epoch time at which the policy was created.")
  private long createdOn;

  @ApiModelProperty("Name of the user who updated this policy.")
  private String updatedBy;

  @ApiModelProperty("Epoch time at which the policy was updated.")
  private long updatedOn;

  // Documented to API clients as a Long although the field holds a Joda Instant.
  @ApiModelProperty(
    value = "Last time at which this policy ran.", dataType = "java.lang.Long"
  )
  private Instant lastRunOn;

  // New policies start enabled.
  private boolean isEnabled = true;

  @JsonIgnore
  private PolicySchedule policySchedule;

  // Builds a description of this policy alone: id is always present, strings only when non-empty
  // and timestamps only when non-zero. status, the enabled flag, lastRunOn and the schedule are
  // left out.
  protected Map<String, Object> calculateSelfDiff() {
    Map<String, Object> diff = Maps.newHashMap();

    // id is required to uniquely identify a policy
    diff.put("id", id);

    if (StringUtils.isNotEmpty(name)) {
      diff.put("name", name);
    }

    if (StringUtils.isNotEmpty(description)) {
      diff.put("description", description);
    }

    if (StringUtils.isNotEmpty(query)) {
      diff.put("query", query);
    }

    if (StringUtils.isNotEmpty(createdBy)) {
      diff.put("createdBy", createdBy);
    }

    if (StringUtils.isNotEmpty(updatedBy)) {
      diff.put("updatedBy", updatedBy);
    }

    if (updatedOn != 0) {
      diff.put("updatedOn", updatedOn);
    }

    if (createdOn != 0) {
      diff.put("createdOn", createdOn);
    }
    return diff;
  }

  // Compares enabled, name, description, query, updatedBy and updatedOn only; id, createdBy,
  // createdOn, status and lastRunOn never appear. Example: if only the names differ, the result is
  // {name: other's name}, and equal policies give an empty map.
  public Map<String, Object> calculateDiff(Policy otherPolicy) {
    if (otherPolicy == null) {
      return calculateSelfDiff();
    }

    Map<String, Object> diff = Maps.newHashMap();
    if (otherPolicy.isEnabled() != isEnabled) {
      diff.put("enabled", otherPolicy.isEnabled());
    }

    // StringUtils.equals treats two nulls as equal, so a field missing on both sides is not
    // reported, while null against a value is reported with the other's value, which may be null.
    if (!StringUtils.equals(otherPolicy.getName(), name)) {
      diff.put("name", otherPolicy.getName());
    }

    if (!StringUtils.equals(otherPolicy.getDescription(), description)) {
      diff.put("description", otherPolicy.getDescription());
    }

    if (!StringUtils.equals(otherPolicy.getQuery(), query)) {
      diff.put("query", otherPolicy.getQuery());
    }

    if (!StringUtils.equals(otherPolicy.getUpdatedBy(), updatedBy)) {
      diff.put("updatedBy", otherPolicy.getUpdatedBy());
    }

    if (otherPolicy.getUpdatedOn() != updatedOn) {
      diff.put("updatedOn", otherPolicy.getUpdatedOn());
    }

    return diff;
  }

  public int getId() {
    return id;
  }

  public void setId(int id) {
    this.id = id;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public String getQuery() {
    return query;
  }

  public void setQuery(String query) {
    this.query = query;
  }

  public String getStatus() {
    return status;
  }

  public void setStatus(String status) {
    this.status = status;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o)
      return true;
    // Requires the exact same class, so an ActionsPolicy and a DrlPolicy with the same id are not
    // equal.
    if (o == null || getClass() != o.getClass())
      return false;

    Policy policy = (Policy) o;

    return id == policy.id;
  }

  @Override
  public int hashCode() {
    // Consistent with equals, which also looks only at id.
    return id;
  }

  public String getCreatedBy() {
    return createdBy;
  }

  public void setCreatedBy(String createdBy) {
    this.createdBy = createdBy;
  }

  public long getCreatedOn() {
    return createdOn;
  }

  public void setCreatedOn(long createdOn) {
    this.createdOn = createdOn;
  }

  public String getUpdatedBy() {
    return updatedBy;
  }

  public void setUpdatedBy(String updatedBy) {
    this.updatedBy = updatedBy;
  }

  public long getUpdatedOn() {
    return updatedOn;
  }

  public void setUpdatedOn(long updatedOn) {
    this.updatedOn = updatedOn;
  }

  public Instant getLastRunOn() {
    return lastRunOn;
  }

  public void setLastRunOn(Instant lastRunOn) {
    this.lastRunOn = lastRunOn;
  }

  public abstract String generateDrl(ModelRegistry modelRegistry);

  public PolicySchedule getPolicySchedule() {
    return policySchedule;
  }

  public void setPolicySchedule(PolicySchedule policySchedule) {
    this.policySchedule = policySchedule;
  }

  public boolean isEnabled() {
    return isEnabled;
  }

  @JsonIgnore
  public abstract boolean isCodeExists();

  public void setEnabled(boolean isEnabled) {
    this.isEnabled = isEnabled;
  }

  // True exactly when no schedule is attached.
  @JsonIgnore
  public boolean isRunOnChange() {
    return policySchedule == null;
  }

  // Yields the simple class name, for example ActionsPolicy.
  public String getType() {
    return this.getClass().getSimpleName();
  }
}
