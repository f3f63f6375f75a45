package com.wellerix.nav.core.model.custom;

/**
 * Mapping of a managed property to a custom metadata class, one row of NAV_CUST_PROP_CLASS_MAP.
 */
public class CustomClassPropertyMapping {
  private Long propertyId;
  private String classPackage;
  private String className;

  public Long getPropertyId() {
    return propertyId;
  }

  public void setPropertyId(Long propertyId) {
    this.propertyId = propertyId;
  }

  public String getClassPackage() {
    return classPackage;
  }

  public void setClassPackage(String classPackage) {
    this.classPackage = classPackage;
  }

  public String getClassName() {
    return className;
  }

  public void setClassName(String className) {
    this.className = className;
  }
}
