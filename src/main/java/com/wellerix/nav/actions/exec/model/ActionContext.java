/*
 * Holds one action request: who asked and from which address, the target entity ids, the argument
 * values, the policy name and the action itself. All fields are final, and the collections and map
 * are stored as passed, without copying.
 */
package com.wellerix.nav.actions.exec.model;

import com.wellerix.nav.actions.IAction;
import com.fasterxml.jackson.annotation.JsonIgnore;

import io.swagger.annotations.ApiModel;

import java.util.Collection;
import java.util.Map;

@ApiModel(description = "Encapsulates context for an action.")
public class ActionContext {

  private final String user;
  private final String ipAddress;
  private final Collection<String> entityIds;
  private final String policyName;
  /**
   * Left out of JSON by JsonIgnore and out of Java serialization by transient, so only the request
   * data is written.
   */
  @JsonIgnore
  private final transient IAction action;
  private final Map<String, String> args;

  /**
   * @param entityIds to apply action to
   * @param args      actual argument values for the action to be applied
   * @param action    Action to execute
   */
  public ActionContext(Collection<String> entityIds, String user,
                       Map<String, String> args, String ipAddress, IAction action, String policyName) {
    this.user = user;
    this.entityIds = entityIds;
    this.ipAddress = ipAddress;
    this.action = action;
    this.args = args;
    this.policyName = policyName;
  }

  public String getUser() {
    return user;
  }

  public String getIpAddress() {
    return ipAddress;
  }

  public IAction getAction() {
    return action;
  }

  public Map<String, String> getArgs() {
    return args;
  }

  public Collection<String> getEntityIds() {
    return entityIds;
  }

  /**
   * Delegates to the action, so a context built with a null action throws NullPointerException
   * here.
   */
  public String getName() {
    return action.getName();
  }

  public String getPolicyName() {
    return policyName;
  }

  /**
   * Leaves out ipAddress, policyName and the action.
   */
  public String toString() {
    return String.format("user = %s, entityIds = %s, args = %s", user, entityIds, args);
  }
}
