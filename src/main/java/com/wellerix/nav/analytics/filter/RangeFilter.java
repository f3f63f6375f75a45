package com.wellerix.nav.analytics.filter;

/**
 * The field lies between min and max (a null bound is open). inclusive tells the audit server
 * that max belongs to the range too; the Solr handler always takes [min, max).
 */
public class RangeFilter extends Filter {
  static final String TYPE = "RANGE";

  private Object min;
  private Object max;
  private boolean inclusive;

  RangeFilter() {
  }

  public RangeFilter(String field, Object min, Object max, boolean inclusive) {
    super(field, false);
    this.min = min;
    this.max = max;
    this.inclusive = inclusive;
  }

  public Object getMin() {
    return min;
  }

  public Object getMax() {
    return max;
  }

  public boolean isInclusive() {
    return inclusive;
  }

  @Override
  public String getType() {
    return TYPE;
  }
}
