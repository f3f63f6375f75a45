package com.wellerix.nav.persist.solr.filter;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.ReadableInstant;

/**
 * Matches documents whose field lies between two bounds; a null or "*" bound is open. With
 * frange() it is run as a function range query, which reads a document without the field as 0.
 */
public class RangeFilter extends Filter {

  private final String field;
  private final Object lower;
  private final Object upper;
  private final boolean lowerInclusive;
  private boolean upperInclusive;
  private boolean frange;

  public RangeFilter(String field, Object lower, Object upper, boolean lowerInclusive,
      boolean upperInclusive) {
    this.field = field;
    this.lower = lower;
    this.upper = upper;
    this.lowerInclusive = lowerInclusive;
    this.upperInclusive = upperInclusive;
  }

  public void setUpperInclusive(boolean upperInclusive) {
    this.upperInclusive = upperInclusive;
  }

  public Filter frange() {
    frange = true;
    return this;
  }

  @Override
  public String getQueryString() {
    if (frange) {
      StringBuilder sb = new StringBuilder("{!frange");
      if (!isOpen(lower)) {
        sb.append(" l=").append(number(lower)).append(" incl=").append(lowerInclusive);
      }
      if (!isOpen(upper)) {
        sb.append(" u=").append(number(upper)).append(" incu=").append(upperInclusive);
      }
      sb.append('}').append(field);
      return "_query_:\"" + sb + "\"";
    }
    return field + ":" + (lowerInclusive ? "[" : "{") + bound(lower) + " TO " + bound(upper)
        + (upperInclusive ? "]" : "}");
  }

  private static boolean isOpen(Object bound) {
    return bound == null || "*".equals(bound);
  }

  private static String bound(Object bound) {
    return isOpen(bound) ? "*" : ValuesFilter.escape(bound);
  }

  private static String number(Object bound) {
    // A date field's function reads its bounds as date strings, not as milliseconds.
    return bound instanceof ReadableInstant ? new DateTime(bound, DateTimeZone.UTC).toString()
        : String.valueOf(bound);
  }

  @Override
  public int getMaxBooleanClauses() {
    return 1;
  }

  @Override
  Filter replace(Filter target, Filter replacement) {
    return this == target ? replacement : this;
  }

  @Override
  ValuesFilter largestValues() {
    return null;
  }
}
