package com.wellerix.nav.persist;

/**
 * Represents the environment context in which the Navigator Persistence package runs:
 * unit testing or production.
 */
public enum ExecEnvironment {
  /**
   * Only these two contexts exist, so a switch over this enum needs just these two cases.
   */
  UNIT_TEST, PROD
}
