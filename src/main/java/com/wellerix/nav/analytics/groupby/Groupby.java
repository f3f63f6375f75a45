package com.wellerix.nav.analytics.groupby;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * A group-by clause of an analytics query: the rows are grouped on the values of one field. The
 * JSON form names its kind in "type" (FACTOR, REGULAR_BIN or IRREGULAR_BIN).
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY,
    property = "type")
@JsonSubTypes({
    @JsonSubTypes.Type(value = FactorGroupby.class, name = FactorGroupby.TYPE),
    @JsonSubTypes.Type(value = RegularBin.class, name = RegularBin.TYPE),
    @JsonSubTypes.Type(value = IrregularBin.class, name = IrregularBin.TYPE) })
public abstract class Groupby {

  private String field;
  private String displayName;

  Groupby() {
  }

  Groupby(String field, String displayName) {
    this.field = field;
    this.displayName = displayName;
  }

  public String getField() {
    return field;
  }

  /**
   * The name of the label column of the result; the field when no display name was given.
   */
  public String getDisplayName() {
    return displayName != null ? displayName : field;
  }

  public abstract String getType();
}
