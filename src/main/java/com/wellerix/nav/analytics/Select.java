package com.wellerix.nav.analytics;

/**
 * A field returned as it is, one value a row, by a query without group-by.
 */
public class Select {

  private String field;
  private String displayName;

  Select() {
  }

  public Select(String field, String displayName) {
    this.field = field;
    this.displayName = displayName;
  }

  public String getField() {
    return field;
  }

  public String getDisplayName() {
    return displayName;
  }
}
