/*
 * Describes the ten HBase audit columns, giving each a data type, a display name and a position
 * taken from its declaration order.
 */
package com.wellerix.nav.audit.model;

/**
 * column information for hbase audit events. 1 based index since the id column
 * has an index of 0.
 */
@SuppressWarnings("unused")
public enum HBaseAuditCols implements DbAuditEventColumn {
  SERVICE_NAME(DataType.VAR_CHAR, "Service Name"),
  ALLOWED(DataType.TINY_INT, "Allowed"),
  USERNAME(DataType.VAR_CHAR, "Username"),
  IMPERSONATOR(DataType.VAR_CHAR, "Impersonator"),
  IP_ADDR(DataType.VAR_CHAR, "IP Address"),
  EVENT_TIME(DataType.BIG_INT, "Event Time"),
  TABLE_NAME(DataType.VAR_CHAR, "Table Name"),
  /**
   * FAMILY and QUALIFIER are separate constants sharing one line, at indexes 8 and 9.
   */
  FAMILY(DataType.VAR_CHAR, "Family"), QUALIFIER(DataType.VAR_CHAR, "Qualifier"),
  OPERATION(DataType.VAR_CHAR, "Operation");

  private final DataType type;
  private final String displayName;

  private HBaseAuditCols(DataType type, String displayName) {
    this.type = type;
    this.displayName = displayName;
  }

  @Override
  public DataType getType() {
    return type;
  }

  @Override
  public String getDisplayName() {
    return displayName;
  }

  @Override
  public int index() {
    // Index follows declaration order, so SERVICE_NAME is 1 and OPERATION is 10; inserting or
    // reordering constants shifts the later indexes.
    return ordinal() + 1;
  }
}
