package com.wellerix.nav.audit.model;

/**
 * column information for database audit events.
 */
public interface DbAuditEventColumn {
  /**
   * Enum implementations get this from java.lang.Enum's own name().
   */
  String name();
  DataType getType();
  String getDisplayName();

  /**
   * 1-based index where the id column has an index of 0.
   */
  int index();
}
