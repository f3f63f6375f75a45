package com.wellerix.nav.analytics.groupby;

/**
 * Groups by the distinct values of a field, one row per value.
 */
public class FactorGroupby extends Groupby {
  static final String TYPE = "FACTOR";

  FactorGroupby() {
  }

  public FactorGroupby(String field, String displayName) {
    super(field, displayName);
  }

  @Override
  public String getType() {
    return TYPE;
  }
}
