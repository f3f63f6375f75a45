package com.wellerix.nav.server.upgrade.schema;

/**
 * Upgrade related schema changes will use this annotation to indicate the version
 * this schema change was added to Nav.
 */
public @interface SchemaVersion {
  String value();
}
