package com.wellerix.nav.actions.impl;

import com.wellerix.nav.actions.IAction;
import com.wellerix.nav.actions.IActionFactory;
import com.wellerix.nav.actions.exec.model.ActionContext;
import com.google.common.base.Strings;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * A simple wrapper for when a client launches an action.
 */
@Component
public class ActionClient {

  private final List<IActionFactory> actionFactories;
  private final ActionInvoker invoker;

  @Autowired
  public ActionClient(List<IActionFactory> actionFactories, ActionInvoker invoker) {
    this.actionFactories = actionFactories;
    this.invoker = invoker;
  }

  /**
   * The entry point for launching the action: call this when a user selects an action to perform
   */
  public void launchAction(Collection<String> entityIds, String actionName,
      Map<String, String> actionArgs, String policyName, String user, String ipAddress) {
    // Every registered factory is asked for the same name and each action it returns is launched.
    // An exception thrown by onMatch leaves launchAction and skips the remaining factories.
    for (IActionFactory factory : actionFactories) {
      IAction action = factory.onMatch(actionName);
      ActionContext context = new ActionContext(entityIds, user, actionArgs, ipAddress, action,
          policyName);
      // A non-empty policy name makes the caller wait until the action has run and its status row
      // is written. Otherwise the scheduled status checker records the result later.
      if (!Strings.isNullOrEmpty(policyName)) {
        invoker.invoke(action, context); //synchronous
      } else {
        invoker.invokeAsync(action, context); //asynchronous
      }
    }
  }
}
