/*
 * Describes the twelve Hive audit columns, each with a data type, a display name and a position
 * derived from declaration order. The order differs from the HDFS and HBase columns, so the same
 * column name can have different indexes across services.
 */
package com.wellerix.nav.audit.model;

/**
 * column information for hive audit events. 1 based index since the id column
 * has an index of 0.
 */
@SuppressWarnings("unused")
public enum HiveAuditCols implements DbAuditEventColumn {
  SERVICE_NAME(DataType.VAR_CHAR, "Service Name"),
  USERNAME(DataType.VAR_CHAR, "Username"),
  IMPERSONATOR(DataType.VAR_CHAR, "Impersonator"),
  IP_ADDR(DataType.VAR_CHAR, "IP Address"),
  OPERATION(DataType.VAR_CHAR, "Operation"),
  EVENT_TIME(DataType.BIG_INT, "Event Time"),
  OPERATION_TEXT(DataType.LONG_TEXT, "Operation Text"),
  ALLOWED(DataType.TINY_INT, "Allowed"),
  DATABASE_NAME(DataType.VAR_CHAR, "Database Name"),
  TABLE_NAME(DataType.VAR_CHAR, "Table Name"),
  OBJECT_TYPE(DataType.VAR_CHAR, "Object Type"),
  RESOURCE_PATH(DataType.LONG_TEXT, "Resource Path");

  private final DataType type;
  private final String displayName;

  private HiveAuditCols(DataType type, String displayName) {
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
    // Here ALLOWED is 8, while in the HDFS and HBase columns it is 2, and RESOURCE_PATH is 12;
    // reordering constants changes these values.
    return ordinal() + 1;
  }
}
