package com.wellerix.nav.persist.solr.field;

import com.wellerix.nav.persist.solr.filter.RangeFilter;

/**
 * Handle of a Solr field holding longs.
 */
public class LongField extends SolrField<Long> {

  public LongField(String name) {
    super(name);
  }

  /** Lower bound exclusive, upper bound inclusive. */
  public RangeFilter betweenXL(Long lower, Long upper) {
    return new RangeFilter(getName(), lower, upper, false, true);
  }
}
