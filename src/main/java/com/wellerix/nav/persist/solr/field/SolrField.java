package com.wellerix.nav.persist.solr.field;

import com.wellerix.nav.persist.solr.filter.Filter;
import com.wellerix.nav.persist.solr.filter.FilterUtils;
import com.wellerix.nav.persist.solr.filter.RangeFilter;
import com.wellerix.nav.persist.solr.filter.ValuesFilter;
import com.google.common.collect.ImmutableList;

import java.util.Arrays;
import java.util.Collection;

/**
 * Handle of one Solr field holding values of type T; each method gives a filter on it.
 */
public class SolrField<T> {

  private final String name;

  public SolrField(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public Filter eq(T value) {
    return new ValuesFilter(name, ImmutableList.of(value));
  }

  public Filter in(Collection<? extends T> values) {
    return new ValuesFilter(name, values);
  }

  public Filter in(Object... values) {
    return new ValuesFilter(name, Arrays.asList(values));
  }

  /** Matches documents that have any value in the field. */
  public Filter notNull() {
    return new RangeFilter(name, null, null, true, true);
  }

  public Filter isNull() {
    return FilterUtils.not(notNull());
  }

  /** Both bounds are inclusive. */
  public RangeFilter between(T lower, T upper) {
    return new RangeFilter(name, lower, upper, true, true);
  }

  public RangeFilter lt(T value) {
    return new RangeFilter(name, null, value, true, false);
  }

  public RangeFilter lte(T value) {
    return new RangeFilter(name, null, value, true, true);
  }

  public RangeFilter gte(T value) {
    return new RangeFilter(name, value, null, true, true);
  }
}
