package com.wellerix.nav.policy.model.actions;

import com.wellerix.nav.policy.impl.PolicyListener;
import com.wellerix.nav.policy.model.Policy;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.google.common.collect.Maps;

import io.swagger.annotations.ApiModel;

import java.util.Collection;
import java.util.Map;

/**
 * Represents Policy actions. A {@link PolicyAction} could include any set of
 * operations on the entities.
 * <p>To add a new {@link PolicyAction}, a class should extend this abstract class
 * and override the abstract methods defined here. Note that each subclass needs
 * to be annotated as a {@link com.fasterxml.jackson.annotation.JsonSubTypes.Type}
 * too.</p>
 */

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY,
    property = "type")
@JsonSubTypes({
    // Each name here is the value the JSON "type" property must carry to read back into that
    // class. A subclass not listed here cannot be deserialized from JSON.
    @JsonSubTypes.Type(value = SendMessageAction.class,
        name = "SendMessageAction"),
    @JsonSubTypes.Type(value = UpdateEntityAction.class,
            name = "UpdateEntityAction"),
    @JsonSubTypes.Type(value = CommandAction.class,
            name = "CommandAction")})
@ApiModel(description = "Represents an action to be taken by Navigator policy.")
public abstract class PolicyAction {

  // Indicates if this action is enabled.
  private boolean isEnabled = true;

  // Kept out of JSON so the link back to the owning policy is not serialized. It is set only
  // through setParentPolicy.
  @JsonIgnore
  protected Policy parentPolicy;

  /**
   * Generates the code for the actions performed.
   *
   * @return The generated code for the actions.
   */
  public abstract String generateActionsCode();

  /**
   * Provides the metadata of this action, used when there is no other
   * version of the action to compare against.
   *
   * @return The metadata of this action
   */
  protected Map<String, Object> calculateSelfDiff() {
    // There is no earlier version to compare against, so "enabled" is always included whatever its
    // value.
    Map<String, Object>diff = Maps.newHashMap();
    diff.put("enabled",isEnabled);
    diff.put("type",getType());
    return diff;
  }

  /**
   * Calculates the metadata diff between this and a new version of the action,
   * provided in the action parameter. The type is always part of the diff.
   *
   * @param action The new action against which the metadata diff is provided.
   * @return The diff between this and the provided action instance.
   */
  public Map<String, Object> calculateDiff(PolicyAction action) {
    if (action == null) {
      return calculateSelfDiff();
    }

    // Against another version, "type" is always present. "enabled" appears only when it changed,
    // and then with the new action's value.
    Map<String, Object> diff = Maps.newHashMap();

    diff.put("type",getType());

    if (this.isEnabled != action.isEnabled()) {
      diff.put("enabled", action.isEnabled());
    }

    return diff;

  }
  /**
   * Provides the type of each action, which is the simple class name.
   */
  public String getType() {
    // For the shown subclasses this equals the name registered in JsonSubTypes, so the diff's
    // "type" matches the JSON "type" label.
    return this.getClass().getSimpleName();
  }

  public boolean isEnabled() {
    return isEnabled;
  }

  public void setEnabled(boolean isEnabled) {
    this.isEnabled = isEnabled;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // Compares the exact class, so instances of different subclasses are never equal, even with
    // the same enabled flag.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    PolicyAction that = (PolicyAction) o;

    if (isEnabled != that.isEnabled()) {
      return false;
    }

    return true;
  }

  /**
   * Indicates if the code of this action is present.
   *
   * @return {@code true} if code is present, {@code false} otherwise.
   */
  @JsonIgnore
  public abstract boolean isCodePresent();

  @Override
  public int hashCode() {
    // Matches equals, which compares only the enabled flag at this level.
    return (isEnabled ? 1 : 0);
  }

  /**
   * Indicates if this action is imported to drools
   */
  @JsonIgnore
  public boolean isDroolsEnabled() {
    return true;
  }

  /**
   * Executes this action.
   *
   * @param policyListener the policy listener
   */
  public abstract void execute(PolicyListener policyListener, Collection<String> entityIds);

  public void setParentPolicy(Policy parentPolicy) {
    this.parentPolicy = parentPolicy;
  }
}
