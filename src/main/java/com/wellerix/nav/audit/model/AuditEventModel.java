package com.wellerix.nav.audit.model;

import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * The audit events of one service type, stored in its own table: the properties common to every
 * service (shared by all models) plus the service's extra properties.
 */
public class AuditEventModel {
  private static volatile List<AuditEventProperty> commonProperties = ImmutableList.of();

  private String serviceType;
  private String tableName;
  private List<AuditEventProperty> extraProperties = ImmutableList.of();

  public static List<AuditEventProperty> getCommonProperties() {
    return commonProperties;
  }

  public static void setCommonProperties(List<AuditEventProperty> properties) {
    commonProperties = ImmutableList.copyOf(properties);
  }

  public String getServiceType() {
    return serviceType;
  }

  public void setServiceType(String serviceType) {
    this.serviceType = serviceType;
  }

  public String getTableName() {
    return tableName;
  }

  public void setTableName(String tableName) {
    this.tableName = tableName;
  }

  public List<AuditEventProperty> getExtraProperties() {
    return extraProperties;
  }

  public void setExtraProperties(List<AuditEventProperty> extraProperties) {
    this.extraProperties = extraProperties;
  }
}
