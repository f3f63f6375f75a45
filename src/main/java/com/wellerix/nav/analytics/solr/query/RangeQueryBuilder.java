package com.wellerix.nav.analytics.solr.query;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.util.Collection;

abstract class RangeQueryBuilder {
  public static final String WILDCARD = "*";
  protected final String field;

  protected RangeQueryBuilder(String field) {
    this.field = field;
  }

  abstract String rangeQuery(Object lower, Object upper);

  /**
   * Builder used to compose raw Solr queries without function queries.
   * Examples:
   * <code>field:["lower" TO "upper"}</code> - lower inclusive, upper exclusive
   * <code>field:["lower" TO *}</code> - lower inclusive, upper unbounded
   * <code>field:[* TO "upper"}</code> - lower unbounded, upper exclusive
   */
  static class RawRangeQueryBuilder extends RangeQueryBuilder {
    private static final String RANGE_QUERY_BASE = "%1$s:[%2$s TO %3$s}";

    RawRangeQueryBuilder(String field) {
      super(field);
    }

    @Override
    String rangeQuery(Object lower, Object upper) {
      return String
          .format(RANGE_QUERY_BASE, field,
              lower == null ? WILDCARD : "\"" + lower.toString() + "\"",
              upper == null ? WILDCARD : "\"" + upper.toString() + "\"");
    }
  }

  /**
   * Builder used to compose Solr range queries with function queries.
   * Examples:
   * <code>{!frange l=lower incl=true u=upper incu=false}field</code>
   * <code>{!frange l=lower incl=true}field</code>
   * <code>{!frange u=upper incu=false}field</code>
   */
  static abstract class FunctionRangeQueryBuilder extends RangeQueryBuilder {
    private static final String RANGE_QUERY_BASE = "{!frange %s}%s";
    private static final String LOWER_BASE = "l=%s incl=true";
    private static final String UPPER_BASE = "u=%s incu=false";

    protected FunctionRangeQueryBuilder(String field) {
      super(field);
    }

    @Override
    String rangeQuery(Object lower, Object upper) {
      Collection<String> clauses = Lists.newArrayListWithCapacity(2);
      if (lower != null) {
        clauses.add(String.format(LOWER_BASE, format(lower)));
      }
      if (upper != null) {
        clauses.add(String.format(UPPER_BASE, format(upper)));
      }

      return String.format(RANGE_QUERY_BASE, Joiner.on(" ").join(clauses), field);
    }

    protected abstract String format(Object value);
  }

  static class NumericRangeQueryBuilder extends FunctionRangeQueryBuilder {
    protected NumericRangeQueryBuilder(String field) {
      super(field);
    }

    @Override
    protected String format(Object value) {
      return value.toString();
    }
  }

  static class DateRangeQueryBuilder extends FunctionRangeQueryBuilder {
    protected DateRangeQueryBuilder(String field) {
      super(field);
    }

    @Override
    protected String format(Object value) {
      return "\"" + value.toString() + "\"";
    }
  }
}
