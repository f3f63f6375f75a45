package com.wellerix.nav.actions;

/**
 * A database initialization step run by the server at start, in order, before the web apps.
 */
public abstract class InitAction {
  protected final InitContext initContext;

  protected InitAction(InitContext initContext) {
    this.initContext = initContext;
  }

  public boolean isEnabled() {
    return true;
  }

  public abstract void init();
}
