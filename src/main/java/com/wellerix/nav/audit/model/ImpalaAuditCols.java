/*
 * Describes the fifteen Impala audit columns, each with a data type, a display name and a position
 * derived from declaration order. The first eight follow the same order as the Hive columns, so
 * they share indexes 1 to 8 with them.
 */
package com.wellerix.nav.audit.model;

/**
 * column information for impala audit events. 1 based index since the id
 * column has an index of 0.
 */
@SuppressWarnings("unused")
public enum ImpalaAuditCols implements DbAuditEventColumn {
  SERVICE_NAME(DataType.VAR_CHAR, "Service Name"),
  USERNAME(DataType.VAR_CHAR, "Username"),
  IMPERSONATOR(DataType.VAR_CHAR, "Impersonator"),
  IP_ADDR(DataType.VAR_CHAR, "IP Address"),
  OPERATION(DataType.VAR_CHAR, "Operation"),
  EVENT_TIME(DataType.BIG_INT, "Event Time"),
  OPERATION_TEXT(DataType.LONG_TEXT, "Operation Text"),
  ALLOWED(DataType.TINY_INT, "Allowed"),
  QUERY_ID(DataType.VAR_CHAR, "Query ID"),
  SESSION_ID(DataType.VAR_CHAR, "Session ID"),
  STATUS(DataType.VAR_CHAR, "Status"),
  DATABASE_NAME(DataType.VAR_CHAR, "Database Name"),
  TABLE_NAME(DataType.VAR_CHAR, "Table Name"),
  OBJECT_TYPE(DataType.VAR_CHAR, "Object Type"),
  PRIVILEGE(DataType.VAR_CHAR, "Privilege");

  private final DataType type;
  private final String displayName;

  private ImpalaAuditCols(DataType type, String displayName) {
    this.type = type;
    this.displayName = displayName;
  }

  @Override public DataType getType() {
    return type;
  }

  @Override public String getDisplayName() {
    return displayName;
  }

  @Override public int index() {
    // QUERY_ID is 9 and PRIVILEGE is 15; DATABASE_NAME is 12 here but 9 in the Hive columns.
    return ordinal() + 1;
  }
}
