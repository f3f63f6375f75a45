package com.wellerix.nav.audit.model;

/**
 * One property of an audit event model: the event's field it comes from (null for a column that
 * no event field fills, such as the row id), its table column, display name and column type.
 */
public class AuditEventProperty {
  private String fieldName;
  private String columnName;
  private String displayName;
  private DataType type;

  public String getFieldName() {
    return fieldName;
  }

  public void setFieldName(String fieldName) {
    this.fieldName = fieldName;
  }

  public String getColumnName() {
    return columnName;
  }

  public void setColumnName(String columnName) {
    this.columnName = columnName;
  }

  public String getDisplayName() {
    return displayName;
  }

  public void setDisplayName(String displayName) {
    this.displayName = displayName;
  }

  public DataType getType() {
    return type;
  }

  public void setType(DataType type) {
    this.type = type;
  }
}
