package com.wellerix.nav.analytics.filter;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * A condition on one field that the rows of an analytics query must meet, or must not meet when
 * exclude is set. The JSON form names its kind in "type" (VALUE or RANGE).
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY,
    property = "type")
@JsonSubTypes({
    @JsonSubTypes.Type(value = ValueFilter.class, name = ValueFilter.TYPE),
    @JsonSubTypes.Type(value = RangeFilter.class, name = RangeFilter.TYPE) })
public abstract class Filter {

  private String field;
  private boolean exclude;

  Filter() {
  }

  Filter(String field, boolean exclude) {
    this.field = field;
    this.exclude = exclude;
  }

  public String getField() {
    return field;
  }

  public boolean isExclude() {
    return exclude;
  }

  public abstract String getType();
}
