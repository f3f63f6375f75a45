/*
 * A VALUE filter: the field must equal one of the values, or must not when exclude is set.
 */
package com.wellerix.nav.analytics.filter;

import java.util.Collection;

/**
 * The field holds one of the given values.
 */
public class ValueFilter extends Filter {
  /**
   * Must equal the name Filter's JsonSubTypes gives this class.
   */
  static final String TYPE = "VALUE";

  private Collection<?> values;

  ValueFilter() {
  }

  public ValueFilter(String field, Collection<?> values, boolean exclude) {
    super(field, exclude);
    this.values = values;
  }

  public Collection<?> getValues() {
    return values;
  }

  @Override
  public String getType() {
    return TYPE;
  }
}
