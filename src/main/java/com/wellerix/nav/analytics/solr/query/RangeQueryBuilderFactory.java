/*
 * Picks a range-query builder by the field's registered type. Long fields get unquoted frange
 * bounds, Instant fields get quoted frange bounds, and any other field gets a quoted raw range
 * with an exclusive upper end.
 */
package com.wellerix.nav.analytics.solr.query;

import com.wellerix.nav.analytics.solr.FieldRegistry;
import com.wellerix.nav.search.SchemaField;

public class RangeQueryBuilderFactory {
  private final FieldRegistry registry;

  public RangeQueryBuilderFactory(FieldRegistry registry) {
    this.registry = registry;
  }

  public RangeQueryBuilder newInstance(String fieldName) {
    SchemaField field = registry.getField(fieldName);

    if (registry.isNumeric(field)) {
      return new RangeQueryBuilder.NumericRangeQueryBuilder(fieldName);
    }
    if (registry.isDateTime(field)) {
      return new RangeQueryBuilder.DateRangeQueryBuilder(fieldName);
    }

    return new RangeQueryBuilder.RawRangeQueryBuilder(fieldName);
  }
}
