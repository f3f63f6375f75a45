package com.wellerix.nav.analytics;

/**
 * Which part of the result rows a query returns: limit rows from offset on (null: no bound).
 */
public class TopLimit {

  private Integer offset;
  private Integer limit;

  TopLimit() {
  }

  public TopLimit(int offset, int limit) {
    this.offset = offset;
    this.limit = limit;
  }

  public Integer getOffset() {
    return offset;
  }

  public Integer getLimit() {
    return limit;
  }
}
