package com.wellerix.nav.persist.solr.filter;

import com.google.common.collect.ImmutableList;

import java.util.Collection;

/**
 * Combinators over filters.
 */
public class FilterUtils {

  private FilterUtils() {
  }

  /** Matches every document the filter does not match. */
  public static Filter not(Filter filter) {
    return new CompositeFilter("NOT", filter);
  }

  /** Matches documents any of the filters match; no filters match nothing. */
  public static Filter or(Collection<Filter> filters) {
    return new CompositeFilter("OR", ImmutableList.copyOf(filters));
  }
}
