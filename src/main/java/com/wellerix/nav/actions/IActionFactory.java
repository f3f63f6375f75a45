package com.wellerix.nav.actions;

/**
 * Looks up the action to be taken for a given name.
 */
public interface IActionFactory {

  /**
   * Returns the action matching the given name.
   */
  public IAction onMatch(String name);
}
