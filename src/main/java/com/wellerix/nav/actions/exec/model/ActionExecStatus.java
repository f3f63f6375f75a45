/*
 * Result record for one executed action: its state, error text, end time, action name, argument
 * values, user, policy and a long id. It extends AuditDetailMessage and is serialized to JSON with
 * null fields dropped, so a record with no error has no error property at all. Only id, error,
 * state and endTime have setters; the other fields are fixed by the constructor.
 */
package com.wellerix.nav.actions.exec.model;

import com.wellerix.nav.audit.message.model.AuditDetailMessage;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import io.swagger.annotations.ApiModel;

import java.util.Map;
import java.util.Objects;

@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
@ApiModel(description = "Information about execution of a policy action.")
public class ActionExecStatus extends AuditDetailMessage {

  public static enum ActionState { SUCCESS, FAILED, UNKNOWN };

  private long id;
  private String error;
  private ActionState state;
  private long endTime;
  private String name;
  private Map<String, String> args; // actual values that user provided
  private String user;
  private String policyName;

  /**
   * Leaves every field at its default: id and endTime are 0, and the rest are null.
   */
  public ActionExecStatus() {
  }

  public ActionExecStatus(String error, ActionState state, long endTime,
      String name, Map<String, String> args, String user, String policyName) {
    // A record built without an id gets -1, which setId can replace later.
    this(-1, error, state, endTime, name, args, user, policyName);
  }

  public ActionExecStatus(long id, String error, ActionState state, long endTime,
      String name, Map<String, String> args, String user, String policyName) {
    this.error = error;
    this.state = state;
    this.endTime = endTime;
    this.name = name;
    this.args = args;
    this.policyName = policyName;
    this.user = user;
    this.id = id;
  }

  public long getId() {
    return this.id;
  }

  public String getError() {
    return this.error;
  }

  public ActionState getState() {
    return this.state;
  }

  public long getEndTime() {
    return this.endTime;
  }

  public void setId(long id) {
    this.id = id;
  }

  public void setError(String errorMessage) {
    this.error = errorMessage;
  }

  public void setState(ActionState state) {
    this.state = state;
  }

  public void setEndTime(long eventTime) {
    this.endTime = eventTime;
  }

  public Map<String, String> getArgs() {
    return args;
  }

  public String getName() {
    return name;
  }

  public String getUser() {
    return user;
  }

  public String getPolicyName() {
    return policyName;
  }

  @Override
  public boolean equals(Object o) {
    // Equality covers args, error, id, name, state, user and policyName. It leaves out endTime and
    // inherited fields, so two records that differ only in end time are equal.
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    ActionExecStatus that = (ActionExecStatus) o;
    return Objects.equals(args, that.args) &&
        Objects.equals(error, that.error) &&
        Objects.equals(id, that.id) &&
        Objects.equals(name, that.name) &&
        Objects.equals(state, that.state) &&
        Objects.equals(user, that.user) &&
        Objects.equals(policyName, that.policyName);
  }

  @Override
  public int hashCode() {
    // Hashes the same seven fields that equals compares, which keeps the two methods consistent.
    return Objects.hash(args, error, id, name, state, user, policyName);
  }
}
