/*
 * Describes the eleven HDFS audit columns, each with a data type, a display name and a position
 * derived from declaration order; source and destination paths use the long text type.
 */
package com.wellerix.nav.audit.model;

/**
 * column information for hdfs audit events. 1 based index since the id column
 * has an index of 0.
 */
@SuppressWarnings("unused")
public enum HdfsAuditCols implements DbAuditEventColumn {
  SERVICE_NAME(DataType.VAR_CHAR, "Service Name"),
  ALLOWED(DataType.TINY_INT, "Allowed"),
  USERNAME(DataType.VAR_CHAR, "Username"),
  IMPERSONATOR(DataType.VAR_CHAR, "Impersonator"),
  IP_ADDR(DataType.VAR_CHAR, "IP Address"),
  EVENT_TIME(DataType.BIG_INT, "Event Time"),
  OPERATION(DataType.VAR_CHAR, "Operation"),
  SRC(DataType.LONG_TEXT, "Source"), DEST(DataType.LONG_TEXT, "Destination"),
  PERMISSIONS(DataType.VAR_CHAR, "Permissions"),
  DELEGATION_TOKEN_ID(DataType.VAR_CHAR, "Delegation Token ID");

  private final DataType type;
  private final String displayName;

  private HdfsAuditCols(DataType type, String displayName) {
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
    // SERVICE_NAME gives 1 and DELEGATION_TOKEN_ID gives 11; adding a constant anywhere but the
    // end shifts the indexes after it.
    return ordinal() + 1;
  }
}
