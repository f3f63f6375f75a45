package com.wellerix.nav.core.model.custom;

/**
 * One allowed value of an ENUM managed property, one row of NAV_CUST_ENUMS.
 */
public class CustomEnum {
  private Long propertyId;
  private String val;

  public Long getPropertyId() {
    return propertyId;
  }

  public void setPropertyId(Long propertyId) {
    this.propertyId = propertyId;
  }

  public String getVal() {
    return val;
  }

  public void setVal(String val) {
    this.val = val;
  }
}
