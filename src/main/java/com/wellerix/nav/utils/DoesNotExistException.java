package com.wellerix.nav.utils;

/**
 * Thrown when no entity has the given identity.
 */
public class DoesNotExistException extends RuntimeException {
  private final String identity;

  public DoesNotExistException(String identity) {
    super("Entity with identity " + identity + " does not exist.");
    this.identity = identity;
  }

  public String getIdentity() {
    return identity;
  }
}
