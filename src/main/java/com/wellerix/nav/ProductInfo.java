package com.wellerix.nav;

/**
 * Product information returned by the API: the upgrade ordinal of the installed product.
 */
public class ProductInfo {
  private int ordinalNumber;

  public int getOrdinalNumber() {
    return ordinalNumber;
  }

  public void setOrdinalNumber(int ordinalNumber) {
    this.ordinalNumber = ordinalNumber;
  }
}
