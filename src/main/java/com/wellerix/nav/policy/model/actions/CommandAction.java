/*
 * A policy action that hands a named command and its string arguments to the action client for the
 * matched entity ids, together with the parent policy's name and creator and this host's address.
 * It yields no Drools code and reports Drools as disabled. It also takes part in change tracking:
 * calculateSelfDiff and calculateDiff add command and args to what the base class records, and
 * equals and hashCode cover the same two fields.
 */
package com.wellerix.nav.policy.model.actions;

import com.wellerix.nav.policy.impl.PolicyListener;
import com.google.common.base.Objects;

import io.swagger.annotations.ApiModel;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs a Navigator action (e.g. "moveToTrash") with its arguments on the entities the policy
 * matched. It runs directly, not through Drools, on behalf of the policy's creator.
 */
@ApiModel(description = "Navigator policy action that runs a Navigator action, such as "
    + "moveToTrash, on the matched entities.")
public class CommandAction extends PolicyAction {
  private static final Logger LOG = LoggerFactory.getLogger(CommandAction.class);

  private String command;
  private Map<String, String> args;

  public String getCommand() {
    return command;
  }

  public void setCommand(String command) {
    this.command = command;
  }

  public Map<String, String> getArgs() {
    return args;
  }

  public void setArgs(Map<String, String> args) {
    this.args = args;
  }

  @Override
  public String generateActionsCode() {
    return "";
  }

  @Override
  public boolean isCodePresent() {
    return false;
  }

  @Override
  public boolean isDroolsEnabled() {
    return false;
  }

  @Override
  public void execute(PolicyListener policyListener, Collection<String> entityIds) {
    // The empty string is what is passed on when the local address cannot be found; the action is
    // still launched.
    String ipAddress = "";
    try {
      ipAddress = InetAddress.getLocalHost().getHostAddress();
    } catch (UnknownHostException ignore) {
      LOG.warn("Unable to get ipaddress of host");
    }
    policyListener.getActionClient().launchAction(entityIds, command, args,
        parentPolicy.getName(), parentPolicy.getCreatedBy(), ipAddress);
  }

  @Override
  protected Map<String, Object> calculateSelfDiff() {
    Map<String, Object> diff = super.calculateSelfDiff();
    diff.put("command", command);
    diff.put("args", args);
    return diff;
  }

  /**
   * The action passed in must be a CommandAction; its command and args are recorded when they
   * differ from this one's.
   */
  @Override
  public Map<String, Object> calculateDiff(PolicyAction action) {
    // With nothing to compare against, the whole state of this action is the diff.
    if (action == null) {
      return calculateSelfDiff();
    }
    CommandAction other = (CommandAction) action;
    Map<String, Object> diff = super.calculateDiff(other);
    // The diff holds the other action's values, not this one's: if this command is "moveToTrash"
    // and the other's is null, "command" maps to null.
    if (!Objects.equal(command, other.getCommand())) {
      diff.put("command", other.getCommand());
    }
    if (!Objects.equal(args, other.getArgs())) {
      diff.put("args", other.getArgs());
    }
    return diff;
  }

  @Override
  public boolean equals(Object o) {
    if (!super.equals(o)) {
      return false;
    }
    CommandAction that = (CommandAction) o;
    return Objects.equal(command, that.command) && Objects.equal(args, that.args);
  }

  @Override
  public int hashCode() {
    // Hashes the same fields equals compares, so equal actions get equal hashes.
    return Objects.hashCode(super.hashCode(), command, args);
  }
}
