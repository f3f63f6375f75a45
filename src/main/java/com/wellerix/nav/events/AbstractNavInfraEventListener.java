package com.wellerix.nav.events;

/**
 * Infrastructure event listener notified at a fixed level.
 */
public abstract class AbstractNavInfraEventListener implements NavInfraEventListener {
  private final Level level;

  protected AbstractNavInfraEventListener(Level level) {
    this.level = level;
  }

  @Override
  public Level getDispatchLevel() {
    return level;
  }
}
