package com.wellerix.nav.actions;

import com.wellerix.nav.actions.exec.model.ActionContext;

import java.util.concurrent.Future;

/**
 * The implementation behind an IAction, attached through setReceiver. receive may block, while
 * receiveAsync returns a future.
 */
public interface IActionReceiver {

  /**
   * Carry out the action on the supplied context. This call could block.
   */
  public void receive(IAction action, ActionContext context);

  /**
   * Whether this receiver supports async execution via receiveAsync.
   */
  public boolean isAsync();

  /**
   * Execute an action in async manner. Implementers MUST implement this for async actions
   */
  public Future<?> receiveAsync(IAction action, ActionContext context);
}
