/*
 * Serializable value that describes one field of an audit event: its column name, display label,
 * data type and owning service type. Equality and hashing both use all four fields. The service
 * type is the only field with a setter, so changing it alters the hash of an instance already
 * stored in a hash-based collection.
 */
package com.wellerix.nav.api.model;

import com.wellerix.nav.audit.model.DataType;
import com.google.common.base.Objects;

import io.swagger.annotations.ApiModel;

import java.io.Serializable;

/**
 * Class to hold the information about a field of an audit event.
 */
@ApiModel(description = "Model representing a field information for an audit event.")
public class AuditEventField implements Serializable {
  private static final long serialVersionUID = 2591126911743963041L;

  private String columnName;
  private String displayName;
  private DataType type;
  private String serviceType;
  /**
   * Constant for the service type value shared across services; nothing in this class assigns it
   * automatically.
   */
  public final static String COMMON_SERVICE = "COMMON";

  public AuditEventField(String columnName, String displayName, DataType type,
      String serviceType) {
    this.columnName = columnName;
    this.displayName = displayName;
    this.type = type;
    this.serviceType = serviceType;
  }

  @Override
  public boolean equals(Object other) {
    // The exact class check runs before the cast, so a subclass instance never equals an
    // AuditEventField, and a null argument returns false before the identity shortcut below is
    // reached.
    if (other == null || getClass() != other.getClass()) {
      return false;
    }

    AuditEventField that = (AuditEventField) other;
    return this == that ||
           Objects.equal(this.columnName, that.columnName) &&
               Objects.equal(this.displayName, that.displayName) &&
               Objects.equal(this.type, that.type) &&
               Objects.equal(this.serviceType, that.serviceType);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(columnName, displayName, type, serviceType);
  }

  public String getColumnName() {
    return columnName;
  }

  public String getDisplayName() {
    return displayName;
  }

  public DataType getType() {
    return type;
  }

  public String getServiceType() {
    return serviceType;
  }

  public void setServiceType(String serviceType) {
    this.serviceType = serviceType;
  }
}
