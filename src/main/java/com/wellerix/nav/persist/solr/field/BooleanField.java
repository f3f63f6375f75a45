package com.wellerix.nav.persist.solr.field;

import com.wellerix.nav.persist.solr.filter.Filter;
import com.wellerix.nav.persist.solr.filter.FilterUtils;

/**
 * Handle of a Solr boolean field. A document without the field counts as false.
 */
public class BooleanField extends SolrField<Boolean> {

  public BooleanField(String name) {
    super(name);
  }

  @Override
  public Filter eq(Boolean value) {
    return value ? isTrue() : isFalse();
  }

  public Filter isTrue() {
    return super.eq(true);
  }

  public Filter isFalse() {
    return FilterUtils.not(super.eq(true));
  }
}
